/*
 * Finds and loads classes at run time in two ways. On Android, loadClassesContaining opens the
 * app's dex file and loads each entry whose name contains a given string. Without an APK path it
 * falls back to findClassesInPackage, which asks the context class loader for the package folder
 * and then either scans file folders recursively through collectClasses or walks jar entries.
 * Classes load through Class.forName; class and I/O failures are printed and skipped, so results
 * may be partial. findImplementations narrows that scan to classes implementing a given interface.
 */
package com.elralio.coptersdk.util;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ClassFinder {

	/**
	 * Returns every class in the installed APK whose name contains pkgPrefix, or, with no APK
	 * path, every class of package pkgPrefix on the class path. The set is never null and is empty
	 * when the dex cannot be opened.
	 */
	public static  Set  loadClassesContaining(Context ctx, String pkgPrefix)
	{
		HashSet ret = new HashSet();
		// With no APK path the dex can't be opened, so the string is treated as a package name for
		// the class-path scan.
		if (ctx.getPackageResourcePath() == null) {
			ret.addAll(findClassesInPackage(pkgPrefix));
			return ret;
		}
		try {
			 DexFile dex = new DexFile(ctx.getPackageResourcePath());
			
	            for (Enumeration iters = dex.entries(); iters.hasMoreElements();) {
	               final String cName =  (String) iters.nextElement();
	                  
	                	
	                // A substring test, not a prefix test: "util" matches
	                // com.elralio.coptersdk.util.ByteUtils and any other name containing util.
	                if( cName.contains(pkgPrefix)  )
	                {
	                		try {
								// Class.forName also initializes the class, so the static
								// initializers of every match run here.
								Class c =
					                          Class.forName(cName);
			
								
								ret.add(c);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
	                }
	            	
	                }
	            dex.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	  /** 
     * 在包packageName中的所有类的实现类当即接口clazz接口 
     */  
   private static List findImplementations(Class clazz)
   {  
        // Stays null, not empty, when clazz is not an interface.
        List subList = null;  
        if (clazz.isInterface()) {  
            // Only the interface's own package is searched, together with whatever subpackages the
            // scan reaches.
            String packageName = clazz.getPackage().getName();  
            List classList = findClassesInPackage(packageName);  
              
            subList = new ArrayList();  
            for (Iterator it = classList.iterator(); it.hasNext();) {  
                Class classInList = (Class) it.next();  
                // isAssignableFrom also accepts sub-interfaces and abstract classes; only the
                // interface itself is left out.
                if (clazz.isAssignableFrom(classInList) && !clazz.equals(classInList)) {  
                    subList.add(classInList);  
                }  
            }  
        }  
        return subList;  
    }  
      
    /** 
     * 列出某一路径下的所有文件
     */  
    private static String[] listDirectory(String path, String packageName) {  
        // Maps the package to folders under path: path "/root" and package "a.b" give "/root/a/b"
        // with the platform separator. Null comes back when that is not a folder.
        String[] dirPaths = packageName.split("[.]");  
        String dirPath = "";  
        for (String temp : dirPaths) {  
            dirPath += File.separator + temp;  
        }  
        dirPath = path + dirPath;  
  
        File dir = new File(dirPath);  
          
        String[] paths = null;  
        if (dir.isDirectory()) {  
            paths = dir.list();  
        }  
  
        return paths;  
          
    }  
      
    /** 
     * 取得包package下有的所有类 
     */  
    @SuppressWarnings("rawtypes")  
	private static List findClassesInPackage(String packageName) {  
        List classList = new ArrayList();  
        // Resource names use slashes, so com.x becomes com/x.
        String path = packageName.replace('.', '/');  
        try {  
            // 获取所有类的URL  
            Enumeration _urls = Thread.currentThread().getContextClassLoader().getResources(path);  
        	
            URL url = null;  
    		
            while (_urls.hasMoreElements()) {  
                url = (URL) _urls.nextElement(); 
                String protocol = url.getProtocol();  
                if ("file".equals(protocol)) {  
                    // file类型的扫描  
                    String filePath = URLDecoder.decode(url.getFile(), "UTF-8");  
               	
                    // The URL path is percent-decoded first, so folder names stored as %20 and
                    // similar resolve on disk. Recursion is always on for this scan.
                    collectClasses(packageName, filePath, true, classList);  
                } else if ("jar".equals(protocol)) {  
                    // jar类型的扫描  
                    JarFile jar = null;  
  
                    try {  
                        jar = ((JarURLConnection) url.openConnection()).getJarFile();  
                        Enumeration<JarEntry> entries = jar.entries();  
                        while (entries.hasMoreElements()) {  
                            JarEntry entry = entries.nextElement();  
                            String name = entry.getName();  
                            // A leading slash is dropped so the prefix test below can match.
                            if (name.charAt(0) == '/') {  
                                name = name.substring(1);  
                            }  
                            // Folder entries and class files under the package path pass,
                            // subfolders included.
                            if (name.startsWith(path)) {  
                                String className;  
                                int idx = name.lastIndexOf('/');  
                                // packageName is overwritten with each entry's own folder. For
                                // com/x/sub/A.class it becomes com.x.sub, and the substring below
                                // yields A.
                                if (idx != -1) {  
                                    // 获取包名  
                                    packageName = name.substring(0, idx).replace('/', '.');  
                                          
                                }  
                                if (name.endsWith(".class") && !entry.isDirectory()) {  
                                    // Skips the folder name plus its slash and drops the six
                                    // characters of .class.
                                    className = name.substring(packageName.length() + 1, name.length() - 6);  
                                    try {  
                                        classList.add(Class.forName(packageName + '.' + className));  
                                    } catch (ClassNotFoundException e) { 
                                        e.printStackTrace();  
                                    }  
                                }  
                            }  
                        }  
                    } catch (IOException e) {  
                        e.printStackTrace();  
                    }  
                }  
            }  
        } catch (Exception e) {  
        	e.printStackTrace();
        }  
  
        return classList;  
    }  
    
    private static void printResourceRoot(Class clazz){
        String classpath = clazz.getClass().getResource("/").getPath();

        System.out.print(classpath);
    }
    
    private static void collectClasses(String packageName, String packagePath, final boolean recursive, List classList) {  
        File dir = new File(packagePath);  
        // A missing path or a plain file adds nothing.
        if (!dir.exists() || !dir.isDirectory()) {  
            return;  
        }  
          
       
        // Subfolders pass the filter only when recursive is true; other files pass only if they
        // end in .class.
        File[] dirfiles = dir.listFiles(new FileFilter() {  
            // 自定义过滤规则  
        	  private boolean includeDirectories;
        	  {
        		  // The instance initializer copies the final parameter into the anonymous filter.
        		  includeDirectories = recursive;
        	  }
              
			@Override
			public boolean accept(File file) {
                if (includeDirectories && file.isDirectory()) {  
                    return true;  
                }  
                // 如果是类文件  
                return (file.getName().endsWith(".class"));  
			}  
        });  
        for (File file : dirfiles) {  
            if (file.isDirectory()) {  
                // Each subfolder extends the package name with its folder name, so classes are
                // loaded by their full dotted name.
                collectClasses(packageName + "." + file.getName(), file.getAbsolutePath(), recursive, classList);  
            } else {  
                
                  
                // Removes the six characters of .class; a nested class file such as A$B.class
                // loads as pkg.A$B.
                String className = file.getName().substring(0, file.getName().length() - 6);  
               
                
                try {  
                    classList.add(Class.forName(packageName + '.' + className));  
                } catch (ClassNotFoundException e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
          
    }  
}
