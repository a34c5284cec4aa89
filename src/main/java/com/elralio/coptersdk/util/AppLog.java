/*
 * Sends tagged log messages to a file, to logcat or to both, chosen by the bits in outputFlags,
 * and drops messages below minLevel. Each level method checks for a null tag or message first,
 * then the level, then each output bit in turn. The file path goes through writeToFile, which
 * opens a FileLogger on first use under a shared lock, so later writes go to the same file. The
 * flags and level are static and shared by every caller. With the defaults only file output is on,
 * and verbose and debug calls are dropped. Only the two-argument debug, info and warn are public.
 */
package com.elralio.coptersdk.util;

import android.os.Environment;
import android.util.Log;

import com.elralio.coptersdk.CopterControl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 应用级日志管理
 */
public final class AppLog {
	
	/**
	 * Levels are ordered so a call is kept when minLevel is less than or equal to its own value;
	 * for example minLevel 2 keeps info, warn and error but drops verbose and debug.
	 */
	private static final int levelVerbose = 0; // 详细
	private static final int levelDebug   = 1; // 调试
	private static final int levelInfo    = 2; // 信息
	private static final int levelWarn    = 3; // 警告
	private static final int levelError   = 4; // 错误

	// 输出标记
	private static final int flagLogcat = 0x01; // logcat标志
	/**
	 * Flags are separate bits so both outputs can be on at once: a value of 0x03 writes to the
	 * file and to logcat.
	 */
	private static final int flagFile   = 0x02; // 文件标志
	
	/**
	 * Zero-length array used only as the monitor in writeToFile, guarding both the lazy creation
	 * of writer and the writes to it.
	 */
	private static byte lock[] = new byte[0];

	/** 文件记录器 */
	private static FileLogger writer;
	/** 日志输出标记 */
	private static int outputFlags = flagFile;
	/** 最低输出级别 */
	private static int minLevel = levelInfo; // 默认level为Info
	
	private static int getOutputFlags(){
		return outputFlags;
	}
	
	/**
	 * Replaces all bits at once; passing 0 turns off both outputs, so every level method writes
	 * nothing and returns 0.
	 */
	private static void setOutputFlags(int flags){
		outputFlags = flags;
	}
	
	private static void writeToFile(String content) {
		// The null check and the creation of writer must happen under the same lock, otherwise two
		// threads writing for the first time could each open a separate log file.
		synchronized (lock) {
			if (writer == null) {
				// Produces names of the form log_yyyyMMddHHmmss.txt from the current local time;
				// one file is used for as long as writer stays set.
				SimpleDateFormat df = new SimpleDateFormat("_yyyyMMddHHmmss");
				String saveName = "log" + df.format(new Date(
						System.currentTimeMillis())) + ".txt";
				openLogFile(saveName);
			}
			writer.log(content);
		}
	}

	/** 打开日志文件 */
	private static void openLogFile(String name) {
		writer = new FileLogger();
		// The folder is the external storage root, then the app's display label, then log;
		// CopterControl.context must already be set before the first file write, or this line
		// throws.
		File sdcardRoot = new File(Environment.getExternalStorageDirectory(),CopterControl.context.getApplicationInfo().loadLabel(CopterControl.context.getPackageManager()).toString()+"/log/");
		File file;
		// Creates the whole folder path, including the label folder, when it is absent.
		if (!sdcardRoot.exists())
			sdcardRoot.mkdirs();
		file = new File(sdcardRoot, name);

		int num = 0;
		// On a name clash a counter digit is appended to the current name and the check repeats;
		// since each pass extends the already changed name, log_T.txt becomes log_T.txt0, then
		// log_T.txt01, and so on.
		while (file.exists()) {
			name = name + (num++);
			file = new File(sdcardRoot, name);
		}

		// Only the folder path and the chosen name are passed on; the File objects serve only the
		// existence checks.
		writer.setLogLocation(sdcardRoot.getPath(), name);
	}
	
	private static int getMinLevel(){
		return minLevel;
	}
	
	/**
	 * Takes any int; values above levelError drop every level method except wtf, and values at or
	 * below levelVerbose keep them all.
	 */
	private static void setMinLevel(int level){
		minLevel = level;
	}
	
	/**
	 * 返回异常的堆栈信息
	 */
	private static String stackTraceOf(Throwable e) {
		return Log.getStackTraceString(e);
	}

	/**
	 * 以Verbose级别输出。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int verbose(String tag, String msg) {
		int flag = 0;
		// A null tag or message skips both outputs and the method returns 0; the same guard opens
		// every level method except warn(tag, tr).
		if(!(tag==null||msg==null)){
			// Example: with the default minLevel of 2, the test 2 > 0 holds, so verbose returns
			// here before any output.
			if(getMinLevel()>levelVerbose){
				return flag;// 不在该level输出
			}

			// Masking keeps only the file bit, so this test holds whether or not the logcat bit is
			// also set; the file line is the tag, three spaces, then the message.
			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				// Logcat is written after the file, so with both bits set the returned byte count
				// comes from logcat alone.
				flag = Log.println(Log.VERBOSE, tag, msg);
			}
		}
		return flag;  
	}

	/**
	 * 以Verbose级别输出，并附带异常的堆栈信息。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @param tr   异常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int verbose(String tag, String msg, Throwable tr) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			if(getMinLevel()>levelVerbose){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				// The stack trace follows the message on a new line in both outputs, so the file
				// and logcat receive the same text.
				writeToFile(tag+"   "+msg+'\n'+Log.getStackTraceString(tr));
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.VERBOSE, tag, msg + '\n' + Log.getStackTraceString(tr));
			}
		}
		return flag;
	}

	/**
	 * 以Debug级别输出。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	public static int debug(String tag, String msg) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			// Debug is dropped under the default minLevel of 2; minLevel must be levelDebug or
			// lower for this call to write anything.
			if(getMinLevel()>levelDebug){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.DEBUG, tag, msg);
			}
		}
		return flag;
	}

	/**
	 * 以Debug级别输出，并附带异常的堆栈信息。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @param tr   异常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int debug(String tag, String msg, Throwable tr) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			if(getMinLevel()>levelDebug){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg+'\n'+Log.getStackTraceString(tr));
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.DEBUG, tag, msg + '\n' + Log.getStackTraceString(tr));
			}
		}
		return flag;
	}

	/**
	 * 以Info级别输出。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	public static int info(String tag, String msg) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			// Info equals the default minLevel, so the test 2 > 2 is false and info output passes
			// with the defaults.
			if(getMinLevel()>levelInfo){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.INFO, tag, msg);
			}
		}
		return flag;
	}

	/**
	 * 以Info级别输出，并附带异常的堆栈信息。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @param tr   异常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int info(String tag, String msg, Throwable tr) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			if(getMinLevel()>levelInfo){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg+'\n'+ Log.getStackTraceString(tr));
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.INFO, tag, msg + '\n' + Log.getStackTraceString(tr));
			}
		}
		return flag;
	}

	/**
	 * 以Warn级别输出。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	public static int warn(String tag, String msg) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			if(getMinLevel()>levelWarn){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.WARN, tag, msg);
			}
		}
		return flag;
	}

	/**
	 * 以Warn级别输出异常的堆栈信息；文件中只记录标签。
	 * @param tag  标签
	 * @param tr   异常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int warn(String tag, Throwable tr) {
		int flag = 0;
		// Only the tag is checked here because this overload takes no message.
		if(!(tag==null)){
			if(getMinLevel()>levelWarn){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				// The file gets the tag alone, without the stack trace, while logcat below gets a
				// newline followed by the trace.
				writeToFile(tag);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.WARN, tag, '\n' + Log.getStackTraceString(tr));
			}
		}
		return flag;
	}

	/**
	 * 以Warn级别输出，并附带异常的堆栈信息。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @param tr   异常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int warn(String tag, String msg, Throwable tr) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			if(getMinLevel()>levelWarn){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg+'\n'+Log.getStackTraceString(tr));
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.WARN, tag, msg + '\n' + Log.getStackTraceString(tr));
			}
		}
		return flag;
	}

	/**
	 * 以Error级别输出。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int error(String tag, String msg) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			// Only a minLevel above 4 drops error output.
			if(getMinLevel()>levelError){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.ERROR, tag, msg);
			}
		}
		return flag;
	}

	/**
	 * 以Error级别输出，并附带异常的堆栈信息。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @param tr   异常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int error(String tag, String msg, Throwable tr) {
		int flag = 0;
		if(!(tag==null||msg==null)){
			if(getMinLevel()>levelError){
				return flag;// 不在该level输出
			}

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg+'\n'+Log.getStackTraceString(tr));
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
			}
		}
		return flag;
	}

	/**
	 * 以Assert级别输出，不受最低输出级别限制。
	 * @param tag  标签
	 * @param msg  正常信息
	 * @return Log.println的返回值，未输出到logcat时为0
	 */
	private static int wtf(String tag, String msg) {
		int flag = 0;
		// No level check follows, so this writes whenever its output bits are set and the tag and
		// message are non-null, whatever minLevel is.
		if(!(tag==null||msg==null)){

			if (flagFile == (getOutputFlags() & flagFile)) {
				writeToFile(tag+"   "+msg);
			}
			if (flagLogcat == (getOutputFlags() & flagLogcat)) {
				flag = Log.println(Log.ASSERT, tag, msg);
			}
		}
		return flag;
	}
}
