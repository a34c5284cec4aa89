/*
 * Collects timestamped text lines in memory and appends them to a file on external storage once
 * the buffer reaches flushThreshold or flush() is called. The first flush resolves the target
 * path, deletes any existing file there and creates it again. Later flushes append to that same
 * File, so setLogLocation only changes the destination if it is called before the first flush.
 * Writes go through writeLinesAppend and writeStrings, which create missing parent folders and
 * report failed writes as IOException, so the buffer is kept for the next attempt.
 */
package com.elralio.coptersdk.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FileLogger {
	
    private ArrayList buffer;
    private SimpleDateFormat dateFormat;
    private File logFile;
    private String logFileName;
    private String logDir;
    private int flushThreshold;
    
    public FileLogger() {
    	// The directory path ends in / so the file name can be appended directly.
    	logDir =new File(Environment.getExternalStorageDirectory(),"debug目录，名字长才显眼。。。。").getAbsolutePath()+"/";
    	logFileName ="debuglog.txt";
    	// Lines reach the file once 20 are buffered, or at flush(); fewer stay in memory.
    	flushThreshold = 20;
    	buffer = new ArrayList();
        dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]<<<< ");
    }
    
    /**
     * A location without a trailing / gets one, so /a/logs becomes /a/logs/. Null or empty
     * arguments leave the current value in place.
     */
    public final void setLogLocation(String location, String logFileName) {
    	if (!TextUtils.isEmpty(location)) {
			logDir = location;
			if (logDir.charAt(location.length() - 1) != '/') {
				logDir+= "/";
			}
		}
		if (!TextUtils.isEmpty(logFileName)) {
			this.logFileName = logFileName;
		}
    }

    /**
     * Zero or negative turns off automatic flushing; lines then reach the file only through
     * flush().
     */
    private void setFlushThreshold(int bufferSize){
        flushThreshold = bufferSize;
    }

    @SuppressWarnings("unchecked")
	private void logObject(Object data){
        if(data instanceof byte[]){
            logObject((byte[])data);
            return;
        }else{
            // Any value other than a byte array, null included, is logged as unsupported; null
            // adds an empty suffix.
            log("not supported type data:" + (data != null ? data : ""));
        }
    }

    public final void log(String msg){
        if(msg == null) return;

        // DateFormat.format accepts a Number as epoch milliseconds, so the current time is
        // formatted without building a Date.
        String stamp = dateFormat.format(System.currentTimeMillis());
        buffer.add(stamp + msg);

        // With the default of 20, the twentieth buffered line triggers the write.
        if(flushThreshold <= 0 || buffer.size() < flushThreshold)
            return;

        flush();
    }

    @SuppressWarnings("unchecked")
	private void logMap(HashMap map){
        // Keys and values are cast to String, so other types throw ClassCastException. {a=1} is
        // logged as "map data, size=1, content: a:1, " with a trailing separator.
        StringBuilder sb = new StringBuilder();
        sb.append("map data, size=");
        if(map == null || map.isEmpty()){
            sb.append("0, content: (empty)");
        }else{
            sb.append(map.size() + ", content: ");
            for(Iterator iter = map.entrySet().iterator(); iter.hasNext(); ){
                Map.Entry entry = (Map.Entry)iter.next(); 
                sb.append(((String)entry.getKey()) + ":" + (String)entry.getValue());
                sb.append(", ");
            }
        }

        log(sb.toString());
    }

    public final void flush(){
        if(logFile == null){
            try {
                // The file is created lazily, once per logger. createFreshFile deletes any earlier
                // file at that path, so each logger starts a new log.
                logFile = createFreshFile(logDir + logFileName, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Lines that no file can take are dropped, so the buffer does not grow without end.
        if(logFile == null) {
            buffer.clear();
            return;
        }

        try{
            // The buffer is cleared only after a successful write. On failure the lines stay and
            // are retried, together with newer ones, at the next flush.
            writeLinesAppend(logFile, buffer, true);
            buffer.clear();
        }
        catch(Throwable e){
            e.printStackTrace();
        }
    }

    private static void writeLines(File file, Collection lines) throws IOException {
        // Overwrites instead of appending.
        writeLinesAppend(file, lines, false);
    }

    private static void writeLinesAppend(File file, Collection lines, boolean append) throws IOException {
        if(lines == null) return;

        // The buffer holds only Strings built by log, so copying into a String array can't fail on
        // type.
        String[] strs = (String[])lines.toArray(new String[lines.size()]);
        writeStrings(file, strs, append);
    }

    private static void writeStrings(File file, String[] lines, boolean append) throws IOException {
        if(file == null) throw new RuntimeException("file");
        if(lines == null) return;

        File dirFile = file.getParentFile();
        // Missing parent folders are created before the writer opens.
        if(dirFile != null && !dirFile.exists()) dirFile.mkdirs();

        PrintWriter out = null;
        try{
            out = new PrintWriter(new FileWriter(file, append));
            for(int i = 0; i < lines.length; i++){
                out.println(lines[i]);
            }
            // PrintWriter keeps write errors to itself; a failed write must not count as written.
            if(out.checkError()) throw new IOException("write failed: " + file);
        }
        finally{
            if(out != null) out.close();
        }
    }

    @SuppressWarnings("unused")
	private static void writeStringsWithCharset(File file, String[] lines, String charset) throws IOException {
        // Always overwrites; a null charset falls back to FileWriter's platform default encoding.
        if(file == null) throw new RuntimeException("file");
        if(lines == null) return;

        File dirFile = file.getParentFile();
        if(dirFile != null && !dirFile.exists()) dirFile.mkdirs();

        PrintWriter out = null;
        try{
            if(charset != null)
                out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
            else
                out = new PrintWriter(new FileWriter(file));

            for(int i = 0; i < lines.length; i++){
                out.println(lines[i]);
            }
        }
        finally{
            if(out != null) out.close();
        }
    }

    /**
     * Deletes any file at the path, then creates it along with its parent folders. If deletion
     * fails, the old file is returned as is and later writes append to it.
     */
    private static File createFreshFile(String fullFilePath, boolean forceEmpty) throws IOException {
        File logFile;
        logFile = new File(fullFilePath);

        if (logFile.exists()) {
            logFile.delete();
        }

        if (!logFile.exists()) {
            File dirFile = logFile.getParentFile();
            if (dirFile != null && !dirFile.exists()) dirFile.mkdirs();
            logFile.createNewFile();
        }

        return logFile;
    }
}
