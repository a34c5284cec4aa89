/*
 * Converts between primitive values and byte arrays, mostly least significant byte first. It also
 * holds unrelated helpers: an Android foreground check, Chinese-numeral formatting of amounts and
 * decimals, a truncated percentage, and flat-earth distance and bearing between two LatLng points.
 * All methods are static. The byte readers take a buffer and an offset and read a fixed number of
 * bytes from there, so callers must keep offset plus width inside the array. Distance and bearing
 * share one latitude-scaled earth radius and the same small-area projection.
 */
package com.elralio.coptersdk.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.elralio.coptersdk.bean.LatLng;

import java.util.HashMap;
import java.util.List;

public final class ByteUtils {
    
    private static int spareCount;
    private static int spareIndex;
    private static float spareValue;
    private static float spareScale; 
    private static float spareOffset;
    private static HashMap spareMap;
    private static HashMap spareCache; 
    private static float spareRatio;
    /**
     * Equals 180/π, so a radian value times this gives degrees: a bearing of π/2 becomes about 90.
     */
    public static float radToDeg = 57.29578F;
     /**
      * Equatorial and polar radii in metres; distance and bearing interpolate linearly between
      * them by latitude.
      */
     private static final long EARTH_RADIUS_EQUATOR = 6378137;
     private static final long EARTH_RADIUS_POLAR = 6356725;
   
    
    /**
     * Writes value least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     * Negative values keep their two's-complement bits.
     */
    public static byte[] intToBytes(int value) {
        byte[] buf = new byte[4];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (value >> (i * Byte.SIZE));
        }
        return buf;
    }
    
     /**
      * Writes most significant byte first, the reverse of intToBytes: 0x12345678 becomes {0x12,
      * 0x34, 0x56, 0x78}.
      */
     private static byte[] intToBytesBigEndian(int value) {
        byte[] buf = new byte[4];
        for (int i= 0; i < buf.length; i++) {
            buf[i] = (byte) (value >> ((buf.length - i - 1) * Byte.SIZE));
        }
        return buf;
    }
    
    /*
     * 从字节数组中指定的位置读取一个Integer类型的数据
     */
    public static int bytesToInt(byte[] buf, int offset) {
        // Reads buf[offset..offset+3] low byte first, the inverse of intToBytes. Each byte is
        // masked with 0xFF so its sign bit doesn't spread: {0x78, 0x56, 0x34, 0x12} gives
        // 0x12345678, and a top byte of 0xFF gives a negative int. Fewer than four bytes after
        // offset throws ArrayIndexOutOfBoundsException.
        int value;
        value = (buf[offset + 3] & 0xFF) << Byte.SIZE * 3;
        value += (buf[offset + 2] & 0xFF) << Byte.SIZE * 2;
        value += (buf[offset + 1] & 0xFF) << Byte.SIZE * 1;
        value += (buf[offset]     & 0xFF);
        return value;
    }
    
    /**
     * Same little-endian four-byte read as bytesToInt, byte for byte.
     */
    public static int bytesToIntSecond(byte[] buf, int offset) {
        int value;
        value = (buf[offset + 3] & 0xFF) << Byte.SIZE * 3;
        value += (buf[offset + 2] & 0xFF) << Byte.SIZE * 2;
        value += (buf[offset + 1] & 0xFF) << Byte.SIZE * 1;
        value += (buf[offset]     & 0xFF);

        return value;
    }
    
    /**
     * Combines two bytes, low byte first, into 0..65535. Both bytes are masked, so the result is
     * never negative: {0xFF, 0xFF} gives 65535 rather than -1.
     */
    public static int bytesToShort(byte[] buf, int offset) {
        int value = 0;
        value += (buf[offset + 1] & 0x000000FF) << 8;
        value += (buf[offset]     & 0x000000FF);
        return value;
    }
    
    public static int bytesToUnsignedShort(byte[] buf, int offset) {
        return bytesToShort(buf, offset) & 0x0000FFFF;
    }

    /**
     * Reads eight bytes low byte first. The six upper bytes are cast to long before shifting,
     * because an int shift by 32 or more wraps the shift count and would lose them.
     */
    private static long bytesToLong(byte[] buf, int offset) {
        long value;
        value = ((long) (buf[offset + 7] & 0xFF)) << Byte.SIZE * 7;
        value += ((long) (buf[offset + 6] & 0xFF)) << Byte.SIZE * 6;
        value += ((long) (buf[offset + 5] & 0xFF)) << Byte.SIZE * 5;
        value += ((long) (buf[offset + 4] & 0xFF)) << Byte.SIZE * 4;
        value += ((long) (buf[offset + 3] & 0xFF)) << Byte.SIZE * 3;
        value += ((long) (buf[offset + 2] & 0xFF)) << Byte.SIZE * 2;
        value += (buf[offset + 1] & 0xFF) << Byte.SIZE * 1;
        value += (buf[offset]     & 0xFF);
        return value;
    }

    /**
     * Stores the IEEE 754 bit pattern of value low byte first: 1.0f has bits 0x3F800000 and
     * becomes {0x00, 0x00, (byte)0x80, 0x3F}. bytesToFloat reverses this.
     */
    public static byte[] floatToBytes(float value) {
        int intValue = Float.floatToIntBits(value);
        byte[] buf = new byte[4];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (intValue >> (i * Byte.SIZE));
        }
        return buf;
    }
    
    /**
     * Same bit pattern in high-byte-first order, so 1.0f becomes {0x3F, (byte)0x80, 0x00, 0x00}.
     */
    private static byte[] floatToBytesBigEndian(float value) {
        int intValue = Float.floatToIntBits(value);
        byte[] buf = new byte[4];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) (intValue >> ((buf.length - i - 1) * Byte.SIZE));
        }
        return buf;
    }
    
     /**
      * Writes the low byte first. For negative values the arithmetic shift doesn't matter, because
      * the cast keeps only eight bits.
      */
     public static byte[] shortToBytes(short value) {
        byte[] buf = new byte[2];      
        buf[0] = (byte) (value);
        // 0x1234 becomes {0x34, 0x12}.
        buf[1] = (byte) (value >> Byte.SIZE);
        return buf;
    }

     
         
     /**
      * Rebuilds the four-byte little-endian int at offset and reinterprets its bits as a float, so
      * negative zero and infinities come back as stored.
      */
     public static float bytesToFloat(byte[] buf, int offset)
     {
        int i = 0;
        i = (buf[offset + 3] & 0xFF) << Byte.SIZE * 3;
        i += (buf[offset + 2] & 0xFF) << Byte.SIZE * 2;
        i += (buf[offset + 1] & 0xFF) << Byte.SIZE * 1;
        i += (buf[offset]     & 0xFF);
        return Float.intBitsToFloat(i);  
     }
     
    
    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and is only printed; by
     * then Thread.sleep has already cleared the thread's interrupted status.
     */
    private static void sleepQuietly(int time)
    {
        try
        {
            Thread.sleep(time);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks for a running process named exactly like the package whose importance is
     * IMPORTANCE_FOREGROUND. A null process list or no match gives false. A process whose name
     * adds a suffix after the package name does not match.
     */
    public static boolean isAppInForeground(Context context) {  
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        String packageName = context.getPackageName();  
        List<RunningAppProcessInfo> appProcesses = activityManager  
                .getRunningAppProcesses();  
        if (appProcesses == null)  
            return false;  
        for (RunningAppProcessInfo appProcess : appProcesses) {  
            // The name of the process that this object is associated with.  
            if (appProcess.processName.equals(packageName)  
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                return true;  
            }  
        }  
        return false;  
    } 

    /**
     * Spells a non-negative amount in Chinese financial numerals plus 元, 角 and 分, working from the
     * digits of String.valueOf(v); it also prints v to standard output. For 1005.0 the integer
     * part is "1005": 壹 takes level[3] 仟, the two zeros are skipped, and 伍 after a zero gets a
     * leading 零 with level[0]. The fraction "0" then gives 元整, so the result is 壹仟零伍元整.
     */
    private static String toChineseMoney(double v) {   
            System.out.println(v);  
            String head = "";  
            String[] tail = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};  
            // Indexed by how many digits lie to the right of the current one: index 4 is 万 and 8
            // is 亿, with 拾, 佰 and 仟 repeating inside each group.
            String[] level = {"", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟"};  
            String ret = "";  
            String[] content = String.valueOf(v).split("\\.");  
            String intPart = content[0];  
            String[] tempChn = new String[intPart.toCharArray().length];  
            for (int i = 0; i < intPart.toCharArray().length; i++) {  
                tempChn[i] = tail[Integer.parseInt(String.valueOf(intPart.toCharArray()[i]))];  
                if (!tempChn[i].equals("零")) {// 不是零就可与所对应的位数连接  
                    // The first digit, or a nonzero digit right after another nonzero digit, takes
                    // its place unit directly.
                    if (i == 0 || (!tempChn[i - 1].equals("零"))) {  
                        ret += tempChn[i] + level[intPart.toCharArray().length - i - 1];  
                    } else if (i != 0 && tempChn[i - 1].equals("零")  
                            && ((intPart.toCharArray().length - i != 4 && intPart.toCharArray().length  
                            - i != 8))) {  
                        // After a run of zeros, one 零 goes before the digit. The exception is the
                        // start of a 万 or 亿 group (4 or 8 digits remaining), which the next branch
                        // handles.
                        ret += "零" + tempChn[i] + level[intPart.toCharArray().length - i - 1];  
                    } else if (i != 0 && tempChn[i - 1].equals("零")  
                            && ((intPart.toCharArray().length - i == 4 || intPart.toCharArray().length  
                            - i == 8))) {  
                        // At the start of the 万 group, 零 is added only when the text so far ends
                        // with 亿. For 100001000 the text is 壹亿, then zeros, then 零壹仟, giving
                        // 壹亿零壹仟元整.
                        if (intPart.toCharArray().length - i == 4 && ret.endsWith("亿")) {  
                            ret += "零" + tempChn[i] + level[intPart.toCharArray().length - i - 1];  
                        } else {  
                            ret += tempChn[i] + level[intPart.toCharArray().length - i - 1];  
                        }  
  
                    } else if (i == 0) {  
                        ret += tempChn[i] + level[intPart.toCharArray().length - i - 1];// 第一个数  
                    }  
  
                }  
                // On reaching the 万 or 亿 digit, the unit is appended even when that digit is zero,
                // unless a unit already ends the text. For 100000, the first digit gives 壹拾 and
                // the zero in the 万 place adds 万, ending as 壹拾万元整.
                if (intPart.toCharArray().length > 4) {  
                    if ((intPart.toCharArray().length - i) == 5) {  
                        if (!ret.endsWith("亿") && !ret.endsWith("万")) {  
                            ret += "万";  
                        }  
                    } else if ((intPart.toCharArray().length - i) == 9) {  
                        if (!ret.endsWith("亿")) {  
                            ret += "亿";  
                        }  
                    }  
                }  
            }  
  
            Long decimalPart = new Long(0);  
            // content[1] is "0" for whole numbers, which yields "元整". It is read as two digits,
            // jiao then fen, so "5" is 50 and "125" is 12.
            if (content.length > 1 && content[1] != null && !"".equals(content[1])) {  
                decimalPart = Long.valueOf((content[1] + "0").substring(0, 2));  
            }  
  
            // 角 takes the tens digit and 分 the units digit of the two-digit fraction: 3.07 gives
            // "07", so 零角柒分.
            if (decimalPart == 0) {  
                head = "元整";  
            } else {  
                head = "元";  
                Long p = decimalPart / 10;  
                Long k = decimalPart % 10;  
                head += tail[p.intValue()] + "角";// 角  
                head += tail[k.intValue()] + "分";// 分  
            }  
            ret = ret + head;  
            return ret;  
      }

  
    
    /**
     * Keeps the integer part as Arabic digits and spells each fraction digit in Chinese after 点.
     * For example, 3.25f gives "3点二五", and 2f gives "2点零" because String.valueOf prints "2.0".
     * Text without a dot, such as "NaN", is returned unchanged.
     */
    private static String toChineseNumber(float value) {   
    	 String[] tail = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    	 String[] content1 = String.valueOf(value).split("\\.");
    	 if(content1.length>1){
    		 char[] ct=content1[1].toCharArray();
    		 String c = "";
    		 for(int i=0;i<ct.length;i++){
    			 c +=tail[Integer.parseInt(String.valueOf(ct[i]))];
    		 }
    		return content1[0]+"点"+c; 
    	 }else {
    		
    	return content1[0];
    	 }
    }
    
    /**
     * Returns value as a percentage of full, truncated rather than rounded to two decimals: 1 of 3
     * gives 3333.33, cut to 3333, then 33.33. A negative value gives 0.
     */
    private static float calculatePercent(final float value,final float full){
    	if(value>=0){
    		float percent = (int)(value/full*10000);
    		return percent/100;
    	}
    	return 0;	
    }
    
    /**
     * Writes each byte as a signed decimal followed by "|", so {1, -1} gives "1|-1|" and an empty
     * array gives "".
     */
    public static String bytesToDelimitedString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b + "|");
        }
        return sb.toString();
    }
    
    
    /**
     * Approximates ground distance in metres on a local flat projection. The longitude difference
     * is scaled by the radius times the cosine of the first latitude, the latitude difference by
     * the radius, and the two are combined by Pythagoras. At the equator, 0.001° of longitude is
     * 1.745e-5 rad times 6378137, about 111.3 m.
     */
    public static double calculateDistance(LatLng latLng1, LatLng latLng2)
    {
    	// The radius runs linearly from polar at 90° to equatorial at 0°, using the first point's
    	// latitude: 45° gives 6356725 + 21412 × 45/90 = 6367431.
    	double earthRadius = (EARTH_RADIUS_POLAR + (EARTH_RADIUS_EQUATOR - EARTH_RADIUS_POLAR) * (90 - latLng1.latitude) / 90);
    	double radLonA = latLng1.longitude * Math.PI / 180.0;
    	double radLatA = latLng1.latitude * Math.PI / 180.0;
    	double radLonB = latLng2.longitude * Math.PI / 180.0;
    	double radLatB = latLng2.latitude * Math.PI / 180.0;

    	// 经度差值
    	double radLonDiff = (radLonB - radLonA) * (earthRadius * Math.cos(radLatA));
    	double radLatDiff = (radLatB - radLatA) * earthRadius;
    	return Math.sqrt(radLonDiff * radLonDiff + radLatDiff * radLatDiff);
    }
    
    /**
     * 返回正北方向的角度;
     */
    public static double calculateBearing(LatLng latLngStart,LatLng latLngOther){
    	// Returns the bearing from latLngStart to latLngOther in radians, clockwise from north in
    	// 0..2π, using the same projection as calculateDistance.
    	double earthRadius = (EARTH_RADIUS_POLAR + (EARTH_RADIUS_EQUATOR - EARTH_RADIUS_POLAR) * (90 - latLngStart.latitude) / 90);
    	double radLonA = latLngStart.longitude * Math.PI / 180.0;
    	double radLatA = latLngStart.latitude * Math.PI / 180.0;
    	double radLonB = latLngOther.longitude * Math.PI / 180.0;
    	double radLatB = latLngOther.latitude * Math.PI / 180.0;
    	// atan of |east / north| gives the angle from the north-south axis, in 0..π/2. A zero
    	// north offset divides to infinity and yields π/2. Identical points give 0/0, whose NaN
    	// passes through unchanged.
    	double angle = Math.atan(Math.abs((radLonB - radLonA) * (earthRadius * Math.cos(radLatA))
					/ ((radLatB - radLatA) * earthRadius)));
    	double dLng = latLngOther.longitude - latLngStart.longitude;
		double dLat = latLngOther.latitude - latLngStart.latitude;

		// The signs of the degree differences pick the quadrant: south-east becomes π − angle,
		// south-west π + angle, north-west 2π − angle, and north-east stays as is. Due east gives
		// π/2, due south π, due west 3π/2 and due north 0.
		if (dLng > 0 && dLat <= 0) {
			angle = Math.PI - angle;
		} else if (dLng <= 0 && dLat < 0) {
			angle = Math.PI + angle;
		} else if (dLng < 0 && dLat >= 0) {
			angle = Math.PI * 2 - angle;
		}
		return angle;//通过三角反函数得到的弧度值;
    }

}
