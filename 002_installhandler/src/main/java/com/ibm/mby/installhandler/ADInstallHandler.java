/*
 * Installs a feature's non-plugin archive entries when the feature install completes, unzipping
 * each one into a directory chosen per entry from a properties file shipped in the feature's
 * folder. completeInstall opens an append-mode log through initializeWriters, then for each entry
 * resolves its local archive and asks getDestDir for a destination. It either unzips directly or,
 * when the mapping value contains ';', hands that instruction to unzipWithInstruction. That method
 * moves the files the archive will replace into a backup folder, then unzips over a plugin folder
 * (-R) or the derived install directory (-B). The log writer is a static field shared by every
 * instance and by the static writeLog, so initializeWriters must run before any logging, and
 * completeInstall closes it when its loop ends or fails. Failures while locating, backing up or
 * extracting are logged and rethrown as a CoreException with ERROR status, which stops the
 * remaining entries.
 */
package com.ibm.mby.installhandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.Utilities;
import org.eclipse.update.core.model.InstallAbortedException;

/**
 * Uses the inherited feature, nonPluginEntries and monitor fields, which must be populated before
 * completeInstall runs.
 */
public class ADInstallHandler extends BaseInstallHandler {
	
	/**
	 * The log file is opened in append mode, so each install adds a new header block after those
	 * of earlier runs.
	 */
	String LOG_FILE_NAME = "ad_install_log.txt";
	String LOG_DIR = "logs";
	/**
	 * Folder under the site path where the installed feature's directory, and with it the mapping
	 * file, is looked up.
	 */
	String FEATURE_DIR = "features";
	/**
	 * Mapping file read by getDestDir from the installed feature directory; its keys are
	 * non-plugin entry identifiers.
	 */
	String EXTR_MAPPING_FILE_NAME = "adinstallhandler.properties";
	/**
	 * Appended directly to the resolved plugin path, with no separator added, to form the -R
	 * backup directory.
	 */
	String CUSTOM_FIX_BACKUP = "custom.fix.backup";
    /**
     * Separator used to join every path the class builds; getPathOSSep also uses its first
     * character.
     */
    private static String gSep = File.separator;
    /**
     * 8192-byte buffer size used for both streams in unzipEntry.
     */
    private static int gBufferSize =  8 * 1024;
	
    /**
     * Static, so every instance and the static writeLog share one writer; it stays null until
     * initializeWriters runs, so writeLog must not be called before that.
     */
    private static PrintWriter writeToLogFile;
    private String adFolderName;
    
    /**
     * formattedDate is computed once, when the handler is constructed, in the locale's full style,
     * while the header's time of day is read when the header is written.
     */
    private DateFormat fmt = DateFormat.getDateInstance(DateFormat.FULL);
    private Date date = new Date();
    private String formattedDate = fmt.format(date);
	
	
    /**
     * Opens the log in a "logs" folder two levels above the site directory and writes a header
     * with date, time, OS/arch and feature identifier. Example: site path /opt/prod/eclipse/ gives
     * File /opt/prod/eclipse, whose grandparent /opt yields /opt/logs/ad_install_log.txt.
     */
    public void initializeWriters(IFeatureContentConsumer consumer) {
    	
    	String methodId = "initializeWriters";

    	String targetDir = consumer.getFeature().getSite().getURL().getPath();
    	
		// The FileWriter is opened with append set to true and the PrintWriter with auto-flush, so
		// each println reaches the file at once.
		try {
			File targetFile = new File(targetDir);
			
	        //Create the logging dir if it doesn't exists
	        File logDir = new File(  new StringBuffer(String.valueOf(targetFile.getParentFile().getParent())).append(gSep).append(LOG_DIR).toString() );		
			
	        // mkdirs also creates missing ancestors; if the folder still cannot be made, opening
	        // the FileWriter fails and the IOException branch takes over.
	        if (!logDir.exists()) {
	            logDir.mkdirs();
	        }
	        
	        // get a handle to the log file
			writeToLogFile = new PrintWriter (new BufferedWriter (new FileWriter (new StringBuffer(logDir.getPath()).append(gSep).append(LOG_FILE_NAME).toString(), true)), true);
			// Only seconds are zero-padded: second 7 becomes "07", while hour and minute are
			// appended as plain ints, so 9 h 5 min 7 s is logged as 9:5:07.
			String seconds="";
			if (Calendar.getInstance().get(Calendar.SECOND) < 10) {
				seconds = new StringBuffer("0").append(Calendar.getInstance().get(Calendar.SECOND)).toString();
			} else {
				seconds = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
			}
			
			writeToLogFile.println("---------------------------------------------------------------");
			writeToLogFile.println(new StringBuffer("Date:    ").append(formattedDate).append(" ").
					append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).append(":").
					append(Calendar.getInstance().get(Calendar.MINUTE)).append(":").
					append(seconds).toString());
			
			writeToLogFile.println(new StringBuffer("OS/Arch: ").append(getOSName()).append(" / ").append(getOSArch()).toString());
			// super.feature must already be set, because this header line dereferences it.
			writeToLogFile.println(new StringBuffer("Feature: ").append(super.feature.getVersionedIdentifier()).toString());
			writeToLogFile.println("---------------------------------------------------------------");
			
	      } 
	      catch (IOException ioe) {
	        // Reported on standard output because the log itself could not be opened.
	        System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
	        ioe.printStackTrace();
	        // Without a log file the install goes on, and its log lines are dropped.
	        writeToLogFile = new PrintWriter(new StringWriter());
	        writeLog(methodId, "ERROR: IOException occured");
	      }    	
    	
    }
    
    
    /**
     * Writes one line to the shared log with the method id padded to 20 characters. Example:
     * "unzip" (5 chars) gets the last 15 spaces appended; "unzipWithInstruction" is exactly 20
     * chars and, like any longer id, is used unchanged.
     */
    public static void writeLog(String methodId, String message) {
    	//pad the method name to 20 chars to assure a uniform output
    	String methodIdPadded = "                    ";	
    	if (methodId.length() < methodIdPadded.length()) {
    		methodIdPadded = new StringBuffer(methodId).append(methodIdPadded.substring(methodId.length())).toString();
    	} else {
    		methodIdPadded = methodId;
    	}
    	
    	writeToLogFile.println(new StringBuffer("MethodId: ").append(methodIdPadded).append(" - ").append(message).toString());
    	
    }
    
    
    /**
     * Handles the entries in array order: validates each archive reference, chooses a destination
     * and extracts it. The first failing entry throws, so later entries are skipped while earlier
     * ones stay extracted.
     */
    public void completeInstall(IFeatureContentConsumer consumer)
        throws CoreException {
    	
    	String methodId = "completeInstall";
    	
        // Returning before initializeWriters means a feature with no non-plugin entries adds
        // nothing to the log.
        if (super.nonPluginEntries.length == 0)
            return;

        // Must precede the loop, since every writeLog call below uses the writer this opens.
        initializeWriters(consumer);
        try {
	        for (int i = 0; i < super.nonPluginEntries.length; i++) {
        	
	            INonPluginEntry entry = super.nonPluginEntries[i];
	            // Each entry is logged before any check, so the log shows which entry a later
	            // error belongs to.
	            writeLog(methodId, new StringBuffer("INFO : handling non-plugin entry: ").append(entry.getIdentifier()).toString());

	            IFeatureContentProvider provider = super.feature.getFeatureContentProvider();
	            ContentReference[] contentReferences = provider.getNonPluginEntryArchiveReferences(entry, super.monitor);

	            //
	            // expect exactly one content reference
	            //
	            if (contentReferences.length != 1) {
	            	// Zero archives and several archives for one entry are both rejected, because
	            	// the code unzips a single file per entry.
	            	writeLog(methodId, "ERROR: contentReferences != 1");
	                Status status = new Status(
	                    IStatus.ERROR,
	                    "update",
	                    0,
	                    new StringBuffer("Expecting exactly one content reference for non-plugin entry: ").append(entry.getIdentifier()).toString(),
	                    null);
	                throw new CoreException(status);
	            }

           
	            //
	            // expect a file-based content reference
	            //
	            if (!contentReferences[0].isLocalReference()) {
	            	// The archive is read through java.util.zip.ZipFile, which needs a local file,
	            	// so a non-local reference stops the install here.
	            	writeLog(methodId, "ERROR: contentReference not a file");
	                Status status = new Status(
	                    IStatus.ERROR,
	                    "update",
	                    0,
	                    new StringBuffer("Expecting file based content reference for non-plugin entry: ").append(entry.getIdentifier()).toString(),
	                    null);
                      
	                throw new CoreException(status);
	            }

	            File entryFile;
	            try {
	                entryFile = contentReferences[0].asFile();
	            } 
	            catch (IOException ioe) {
	            	System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
	            	ioe.printStackTrace();
	            	writeLog(methodId, "ERROR: IOException opening contentReference");
	                Status status = new Status(
	                    IStatus.ERROR,
	                    "update",
	                    0,
	                    new StringBuffer("IOException opening contentReference for non-plugin entry: ").append(entry.getIdentifier()).toString(),
	                    ioe);

	                throw new CoreException(status);
	            }
            
            
	            // The mapping file is looked for at <site path>features<sep><versioned
	            // id>/adinstallhandler.properties; the site path is used as given, so it needs a
	            // trailing separator for this join.
	            String featureRootPath = consumer.getFeature().getSite().getURL().getPath();
	            String featureName = consumer.getFeature().getVersionedIdentifier().toString();
	            // Called for every entry; an empty result only matters in getDestDir's
	            // non-instruction cases.
	            String wsInstallPath = getWSInstallPath();
            
	            //which instruction to use?
	            String dstDirName = getDestDir(entry.getIdentifier(),
	            		new StringBuffer(featureRootPath).append(FEATURE_DIR).append(gSep).append(featureName).toString(), 
	            		wsInstallPath);
            
	            //unzipping using the unzip instruction
	            if (dstDirName.indexOf(';') != -1) {
	            	// A ';' marks a raw instruction string that getDestDir returned untouched; any
	            	// other value is already a full, separator-normalised directory.
	            	this.unzipWithInstruction(entryFile, dstDirName);
            	
	            } else {
	                try {
	                    //now let's unzip the zip file to the set dstDir location
	                    writeLog(methodId, new StringBuffer("INFO : calling method unzip to ").append(dstDirName).toString());
	                    // Extraction writes through FileOutputStream, so existing files at the
	                    // destination are replaced without a backup on this path.
	                    unzip(entryFile, new File(dstDirName));
	                }
	                catch (IOException ioe) {
	                    System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
	                    ioe.printStackTrace();
	                	writeLog(methodId, "ERROR: calling unzip: IOException occured");
	                    Status status = new Status(
	                        IStatus.ERROR,
	                        "update",
	                        0,
	                        new StringBuffer("IOException calling unzip: ").append(entryFile.toString()).append(" to ").append(dstDirName).toString(),
	                        ioe);

	                    throw new CoreException(status);
	                }
                
	            }
	        }

        } finally {
            // close the log file, after the last entry or when an entry fails
            writeToLogFile.println();
            writeToLogFile.close();
        }
    }
    
    
    
    /*
     * Handles the unzipping with an unzip instruction
     */
    public void unzipWithInstruction (File entryFile, String unzipInst) throws CoreException {
    	
    	String methodId = "unzipWithInstruction";
    	// Only the text after the first ';' is searched for flags. -R is tested first, so it wins
    	// if both flags appear, and an instruction with neither flag does nothing and reports no
    	// error.
    	int idx = unzipInst.indexOf(';');
    	
    	//the unzip instruction contains the -R indicator
        if (unzipInst.indexOf("-R",idx) != -1) {      	
        	unzipPlugin (entryFile, unzipInst, idx);
        	
        } else if (unzipInst.indexOf("-B",idx) != -1) {
        	unzipAndBackUp (entryFile, unzipInst, idx);
        }
    	
    }
    
    
    
    /*
     * This method unzips the zipfile into the directory of the plugin
     * named in the unzip instruction string, after backing up the files it replaces
     */
    public void unzipPlugin (File entryFile, String unzipInst, int beginIdx) throws CoreException {
    	
    	// The plugin name runs from just after "-R" to the first '_' after it, and the version is
    	// everything after that '_'. Example: "x;-Rmy.plugin_2.0.1" gives name "my.plugin" and
    	// version "2.0.1", so an id containing '_' is split at its first underscore.
    	String methodId = "unzipPlugin";
    	String resolvedPluginPath = null;
    	
    	//find begin and end
        int flagIdx = unzipInst.indexOf("-R", beginIdx);
        int verIndx = unzipInst.indexOf('_', flagIdx);       
        String pluginName = unzipInst.substring(flagIdx + 2, verIndx);
        String version = unzipInst.substring(verIndx + 1);
        
        try {
        	// The registry lookup needs the exact version; the resolved install URL is then used
        	// as a path string.
        	IPluginDescriptor backUpPlugin = Platform.getPluginRegistry().getPluginDescriptor(pluginName, new PluginVersionIdentifier(version));       	
        	resolvedPluginPath = Platform.resolve(backUpPlugin.getInstallURL()).toString();
        	
        	// "file:" and "http:" are both five characters, so substring(5) strips either prefix;
        	// e.g. "file:/opt/p/" becomes "/opt/p/".
        	int idx = resolvedPluginPath.indexOf("file:");
        	if (idx == 0) {
        		resolvedPluginPath = resolvedPluginPath.substring(5);
        	} else {
            	idx = resolvedPluginPath.indexOf("http:");
            	if (idx == 0) {
            		resolvedPluginPath = resolvedPluginPath.substring(5);
            	}
        	}
        	
        	// Backs up first so the files about to be overwritten are moved out before unzip
        	// writes. The backup folder is the plugin path with "custom.fix.backup" appended, so
        	// it lies inside the plugin folder only when that path ends with a separator.
        	backup(entryFile, resolvedPluginPath, new StringBuffer(resolvedPluginPath).append(CUSTOM_FIX_BACKUP).toString());
            writeLog(methodId, new StringBuffer("INFO : calling method unzip to ").append(resolvedPluginPath).toString());
            unzip(entryFile, new File(resolvedPluginPath));
            
        } catch (IOException ioe) {
            System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
            ioe.printStackTrace();
            writeLog(methodId, "ERROR: calling unzip: IOException occured");
            Status status = new Status(
                IStatus.ERROR,
                "update",
                0,
                new StringBuffer("IOException calling unzip: ").append(entryFile.toString()).append(" to ").append(resolvedPluginPath).toString(),
                ioe);

            throw new CoreException(status);
        }  
                    
    }
    
    
    /*   
     * back up the files the zip file will replace into the
     * backup directory named in the unzip instruction, then
     * unzip the zip file to the install directory
     */
    public void unzipAndBackUp (File entryFile, String unzipInst, int beginIdx) throws CoreException {

    	// Everything after "-B" names the backup folder relative to the install directory.
    	// Example: "x;-Bold" with install path /opt gives /opt<sep>old.
    	String methodId = "unzipAndBackUp";
    	
        int flagIdx = unzipInst.indexOf("-B",beginIdx);
        String wsInstallPath = getWSInstallPath();
        String backupDir = new StringBuffer(wsInstallPath).append(gSep).append(unzipInst.substring(flagIdx+2)).toString();
        try {
        	// Checked after backupDir is built but before backup runs, so a missing install
        	// directory stops here with nothing moved or written.
        	if (wsInstallPath.length() == 0)
        		throw new IOException("WS Install_Dir is not found");
        	backup(entryFile, wsInstallPath, backupDir);
            writeLog(methodId, new StringBuffer("INFO : calling method unzip ").append(entryFile.getPath()).append(" to ").append(wsInstallPath).toString());
            unzip(entryFile, new File(wsInstallPath));
        }
        catch (IOException ioe) {
            System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
            ioe.printStackTrace();
            writeLog(methodId, "ERROR: calling unzip: IOException occured");
            Status status = new Status(
                IStatus.ERROR,
                "update",
                0,
                new StringBuffer("IOException calling unzip: ").append(entryFile.toString()).append(" to ").append(wsInstallPath).toString(),
                ioe);

            throw new CoreException(status);
        }
    	
    }
    
    /*
     * Move the files under srcPath that match the zip entries into targetPath
     */
    public void backup (File entryFile, String srcPath, String targetPath) throws CoreException{
        	
    	// Moves, rather than copies, each existing file the archive will replace. The source is
    	// srcPath plus the full entry name, and the destination drops the entry's first path
    	// segment. Example: entry "plugins/a/b.jar" moves srcPath/plugins/a/b.jar to
    	// targetPath/a/b.jar; an entry with no '/' keeps its whole name, since indexOf gives -1
    	// and substring(0) follows.
    	String methodId = "backup";
        ZipFile zipFile = null;
        writeLog(methodId, "INFO : calling method backup ");
        // create the target directory if it does not exist
        File targetDir = new File(targetPath);
        // The target directory is created even when entryFile is null, so an empty backup
        // directory can remain.
        if (!targetDir.exists()) 
            targetDir.mkdirs();
               
        if (entryFile == null) {
        	System.out.println("unzip: The file name is null");
        	writeLog(methodId, "INFO : The file name is null");
        	return;
        }
        
        try {
	        if (entryFile.exists())
	            zipFile = new ZipFile(entryFile);
	
	        // Directory entries are skipped; parents of each file are created on demand below.
	        for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
	            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
	            String zipEntryName = zipEntry.getName();
	
	            if (zipEntry.isDirectory()) {
	                continue;
	            }
	            
	            File file = new File(new StringBuffer(srcPath).append(gSep).append(zipEntryName).toString());              
	            String zipEntryRelativeName = zipEntryName.substring(zipEntryName.indexOf('/')+1);
	            
	            File targetFile = new File(new StringBuffer(targetPath).append(gSep).append(zipEntryRelativeName).toString());
	            
	            // Source and destination must each resolve inside their base folder, compared by
	            // canonical path. An entry name whose ".." parts leave either base stops the
	            // backup with an IOException, and files moved for earlier entries stay moved.
	            if (!isWithin(new File(srcPath), file) || !isWithin(new File(targetPath), targetFile)) {
	                throw new IOException(new StringBuffer("Zip entry is outside of the target directory: ").append(zipEntryName).toString());
	            }
	           
	        	targetDir = targetFile.getParentFile();
	        	
	            // create the target directory if it does not exist
	            if (!targetDir.exists()) 
	                targetDir.mkdirs();
	            
	            // renameTo returns false instead of throwing, so an archive file with no
	            // counterpart under srcPath leaves nothing to move.
	            file.renameTo(targetFile);	                   
	            
	        }  
        	
	        zipFile.close();
	        
        } catch (Exception ioe) {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException ce) { /* the backup error is the one reported */ }
        	
            System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
            ioe.printStackTrace();
            writeLog(methodId, "ERROR: calling unzip: IOException occured");
            Status status = new Status(
                IStatus.ERROR,
                "update",
                0,
                "IOException calling backup: ",
                ioe);

            throw new CoreException(status);
	        	
        } 

    }
    
    
    
    /*
     * Derive the install directory from the location of the com.ibm.wasexpress plugin
     */
    public String getWSInstallPath() throws CoreException {
    	
    	// Finds the marker "/plugins/" plus the hard-coded plugin id in that plugin's resolved
    	// install URL, keeps the text before it and goes up two more folders. Example:
    	// "file:/opt/prod/eclipse/plugins/<id>_5.0/" keeps "file:/opt/prod/eclipse", whose
    	// grandparent "file:/opt" loses its five-character prefix to give "/opt".
    	String methodId = "getWSInstallPath";
    	String installPath = "";
        String prodPath = "/plugins/com.ibm.wasexpress";
        int idx;
        
        try { 
    	
            IPluginDescriptor wsPlugin = Platform.getPluginRegistry().getPluginDescriptor("com.ibm.wasexpress");
            String resolvedProdPath = Platform.resolve(wsPlugin.getInstallURL()).toString();
            idx = resolvedProdPath.indexOf(prodPath); 
            
            // When the marker is missing the method logs and returns "", and both callers treat an
            // empty path as install directory not found.
            if (idx < 0) {
               	writeLog(methodId, "ERROR: WS Install_Dir is not found");
            } else {
            	String preFix = resolvedProdPath.substring(0,idx);
            	File file = new File(preFix);
            	
            	installPath = file.getParentFile().getParentFile().getPath();
            	idx = installPath.indexOf("file:");
            	if (idx == 0) {
            		return installPath.substring(5);
            	} else {
            		idx = installPath.indexOf("http:");
            		if (idx == 0) {
            			return installPath.substring(5);
            		}
            	}
            }
                      
            return installPath;
        
        } catch (IOException ioe) {
            System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
            ioe.printStackTrace();
            writeLog(methodId, "ERROR: calling unzip: IOException occured");
            Status status = new Status(
                IStatus.ERROR,
                "update",
                0,
                "IOException calling getWSInstallPath: ",
                ioe);

            throw new CoreException(status);
        } 
    	
    }
    
    
    
    /*   
     * read the mapping file under featurePath,
     * containing a mapping between the file entry name and the 
     * destination name,
     * then add the destination name to the default path.
     */   
    public String getDestDir(String zipFileName, String featurePath, String defaultPath) throws CoreException{
 
    	// Looks up the entry identifier in the feature's mapping file. It returns a full
    	// directory, or the raw instruction for values containing ';'. Example with defaultPath
    	// /opt: a missing key or "." gives /opt, "lib/ext" gives /opt/lib/ext with OS separators,
    	// and "x;-Bold" is returned as is.
    	String methodId = "getDestDir";
    	writeLog(methodId, "INFO : start getDestDir");
        String dstDir = null;
    	try {   
    		
			Properties properties = new Properties();
			// A missing mapping file raises FileNotFoundException, an IOException, so every
			// feature with non-plugin entries must ship this file.
			InputStream in = new FileInputStream(new StringBuffer(featurePath).append("/").append(EXTR_MAPPING_FILE_NAME).toString());
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			dstDir = properties.getProperty(zipFileName);
					
			if (dstDir == null) {
				dstDir = defaultPath;
				
			} else if (dstDir.indexOf(';') != -1) { 
		        // return with unzip instruction
				
				return dstDir;
			
			} else if (dstDir.equalsIgnoreCase(".")){
				
				dstDir = defaultPath; 
				
			} else {
				dstDir = new StringBuffer(defaultPath).append(gSep).append(dstDir).toString();		
			}
			// Checked after the cases above, so an instruction value is returned even when the
			// install directory was not found.
			if (defaultPath.length() == 0)
				throw new IOException("WS Install_Dir is not found");
			
		    // Normalises both '/' and '\' coming from the mapping value to the OS separator.
		    dstDir = getPathOSSep(dstDir);
		    return dstDir;
    	
    	} catch (IOException ioe) {
            System.out.println(new StringBuffer("IOException occured in ").append(methodId).toString());
            ioe.printStackTrace();
            writeLog(methodId, "ERROR: ");
            Status status = new Status(
                IStatus.ERROR,
                "update",
                0,
                new StringBuffer("IOException calling : ").append(methodId).toString(),
                ioe);
                    
            throw new CoreException(status);
    	}
    	
    }
    
    /*
     * Convert the path separator and set to OS appropriate separator
     */
    private static String getPathOSSep(String path) {
        // Maps both separator characters to the platform one: "lib\ext/x" becomes "lib/ext/x" on
        // Unix-like systems and "lib\ext\x" on Windows; a path already in native form is
        // unchanged.
        String dstDir = path;
        	dstDir = dstDir.replace('\\', gSep.charAt(0));
        	dstDir = dstDir.replace('/', gSep.charAt(0));
        return dstDir;
    }  
    
    /*
     * Check that target resolves to base or a location below base
     */
    private static boolean isWithin(File base, File target) throws IOException {
        // Canonical paths remove "." and ".." segments, and the separator added to the prefix
        // stops a sibling with a longer name from matching: base /opt/a accepts /opt/a and
        // /opt/a/b but not /opt/ab or /opt/a/../b.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(gSep) ? basePath : basePath + gSep;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    

    
    /*
     * unzip the entryFile to the dstDir
     */
    public void unzip(File entryFile, File dstDir) throws IOException, InstallAbortedException {
    	
    	// Directory entries are skipped because unzipEntry creates the parents.
    	// "META-INF/MANIFEST.MF" is skipped only on an exact, case-sensitive match. Entries are
    	// written in zip order, so an entry outside dstDir stops extraction after earlier entries
    	// are already written. A null entryFile is logged and returns without error.
    	String methodId = "unzip";
   	
        ZipFile zipFile = null;

        if (entryFile == null) {
        	System.out.println("unzip: The file name is null");
        	writeLog(methodId, "INFO : The file name is null");
        	return;
        }

        //
        // open the zip file
        //
        if (entryFile.exists())
            zipFile = new ZipFile(entryFile);

        //
        // expand the files contained in the zip
        //
        try {
	        for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
	            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
	            String zipEntryName = zipEntry.getName();

	            if (zipEntry.isDirectory())
	                continue;

	            if (!zipEntry.getName().equals("META-INF/MANIFEST.MF")) {
	                // The check uses the separator-normalised path while unzipEntry receives the
	                // raw one and normalises it itself, so both resolve to the same file.
	                String entryPath = new StringBuffer(dstDir.getPath()).append(gSep).append(zipEntryName).toString();
	                if (!isWithin(dstDir, new File(getPathOSSep(entryPath)))) {
	                    throw new IOException(new StringBuffer("Zip entry is outside of the target directory: ").append(zipEntryName).toString());
	                }
	                unzipEntry(zipFile, zipEntry, entryPath);
	            }
	        }

        } finally {
            // Closed in finally so the archive is released even when a containment check or a
            // cancel ends extraction early.
            zipFile.close();
        }
    }
    
    
    /**
     * Writes one archive entry to fileNameWithPath, creating parent folders and replacing any
     * existing file; Utilities.copy runs with the handler's progress monitor and can end the copy
     * with InstallAbortedException.
     */
    public void unzipEntry(ZipFile zipFile, ZipEntry zipEntry, String fileNameWithPath) throws IOException, InstallAbortedException {
    	
    		String methodId = "unzipEntry";
            InputStream inputStream;
            OutputStream outputStream;
            
            fileNameWithPath = getPathOSSep(fileNameWithPath);
            
            File file = new File(fileNameWithPath);
            File parentFile = file.getParentFile();
            
            //
            // make sure parent does exist
            //
            parentFile.mkdirs();
            
            inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry), gBufferSize);
            outputStream = new BufferedOutputStream(new FileOutputStream(file), gBufferSize);
            try {
                // A cancel (InstallAbortedException) is logged, the partly written file is
                // deleted and the cancel is rethrown, so no further entry is unzipped.
                Utilities.copy(inputStream, outputStream, super.monitor);

            } catch (InstallAbortedException e) {
            	System.out.println("InstallAbortedException occured in unzipEntry");
            	e.printStackTrace();
            	writeLog(methodId, "ERROR: InstallAbortedException occured in unzipEntry");
            	// Closed before delete so the file is no longer held open when it is removed; the
            	// finally block then closes both streams again on every path.
            	outputStream.close();
            	file.delete();
            	throw e;
            } finally {
            	inputStream.close();
            	outputStream.close();
            }
        
    }
    
    
    /**
     * Cache shared by all instances, so the mapping below runs once and is reused for every later
     * log header.
     */
    private static String gOSName = null;
    
	/**
	 * Maps the JVM's os.name to short names: names starting with "win" or "linux" (any case)
	 * become "win32" or "linux", "QNX" becomes "qnx", and "SunOS" or "Solaris" become "solaris".
	 * Any other name is returned as reported.
	 */
	public String getOSName() {
		if (gOSName != null) return gOSName;
		
		String osName = System.getProperty("os.name");
		String osNameLower = osName.toLowerCase();
		
		if (osNameLower.startsWith("win"))
				osName = "win32";
			else if (osNameLower.startsWith("linux"))
				osName = "linux";
			else if (osNameLower.equals("qnx"))
			     osName = "qnx";
			else if (osNameLower.equals("sunos"))
			     osName = "solaris";
			else if (osNameLower.equals("solaris"))
				 osName = "solaris";

		gOSName = osName;
		return osName;
	}

	private static String gOSArch = null;
	
	/**
	 * Cached in its own static field, the same way getOSName caches its result.
	 */
	public String getOSArch() {
		if (gOSArch != null) return gOSArch;
		
		String osArch = System.getProperty("os.arch");
		String osArchLower = osArch.toLowerCase();
		
		// "x86" in any case becomes "x86"; every other architecture is returned as reported.
		if (osArchLower.equals("x86"))
			osArch = "x86";		
		
		gOSArch = osArch;
		return osArch;
	}
    
    
}
