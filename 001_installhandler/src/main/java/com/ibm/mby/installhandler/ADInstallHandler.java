/*
 * Installs the non-plugin entries of an Eclipse Update feature by unpacking each entry's single
 * local archive into a directory under an install root, which is found from where a fixed plugin
 * is located. completeInstall drives the work. It opens the shared static log writer and looks up
 * each entry's destination in the feature's adinstallhandler.properties through getDestDir. It
 * then either unzips directly or, when the value carries a ';' action, hands over to
 * unzipWithInstruction. A -R action first moves the files the archive would overwrite inside a
 * named plugin into a backup folder, and a -B action does the same against the install root. Every
 * unpacked or backed-up path is checked to stay inside its base directory, and the log is closed
 * when completeInstall ends.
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
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.Utilities;
import org.eclipse.update.core.model.InstallAbortedException;

public class ADInstallHandler extends BaseInstallHandler {

    /**
     * Opened in append mode, so each install adds its block after the blocks of earlier runs.
     */
    String LOG_FILE_NAME = "ad_install_log.txt";
    
    /**
     * Placed two directory levels above the site path; see initializeWriters.
     */
    String LOG_DIR = "logs";
    
    String FEATURE_DIR = "features";
    
    /**
     * Read from the versioned feature directory. Keys are non-plugin entry identifiers; values are
     * destinations relative to the install root, or ';' actions.
     */
    String EXTR_MAPPING_FILE_NAME = "adinstallhandler.properties";
    
    /**
     * Appended directly, with no separator, to the resolved plugin directory when a -R action
     * makes its backup.
     */
    String CUSTOM_FIX_BACKUP = "custom.fix.backup";
    
    private static String gSep = File.separator;
    private static int gBufferSize = 8192;
    
	/**
	 * Static and shared by all instances and by the static writeLog, so initializeWriters must run
	 * before any writeLog call. completeInstall closes it when it finishes.
	 */
	private static PrintWriter writeToLogFile;
    
    private String adFolderName;
    
    /**
     * The date text is fixed when the handler is created, while the time of day in the log header
     * is read when the log opens.
     */
    private DateFormat fmt = DateFormat.getDateInstance (DateFormat.FULL);
	private Date date = new Date();
	private String formattedDate = fmt.format(date);
	/**
	 * Filled on the first call of getOSName and getOSArch and shared by all instances after that.
	 */
	private static String gOSName  = null;
	private static String gOSArch = null;

    // Instantiate file writer for the LOG file
    public void initializeWriters(IFeatureContentConsumer contentConsumer) {
        
        String methodId = "initializeWriters";

		// The log goes into the grandparent of this path. For example, a site path
		// /opt/app/eclipse/ becomes the File /opt/app/eclipse, whose parent's parent is /opt, so
		// the log is /opt/logs/ad_install_log.txt.
		String targetDir = contentConsumer.getFeature().getSite().getURL().getPath();
		
		
		try {
		
			File targetFile = new File(targetDir);
			File logDir = new File(targetFile.getParentFile().getParent() + gSep + LOG_DIR);
							
			if (!logDir.exists()) logDir.mkdirs();
	        // The second true turns on autoflush, so each println reaches the file at once.
	        writeToLogFile = new PrintWriter(new BufferedWriter(
	        			     new FileWriter(logDir.getPath() + gSep + LOG_FILE_NAME, true)), true);

			String s;
			// Pads seconds below ten with a leading zero, so 7 becomes "07". Hour and minute are
			// not padded, so 9:05:07 is written as 9:5:07.
			if (Calendar.getInstance().get(Calendar.SECOND) < 10 )
				s = "0" + Calendar.getInstance().get(Calendar.SECOND);
			else 
				s = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
					
			writeToLogFile.println("---------------------------------------------------------------");
			writeToLogFile.println("Date:    " + formattedDate + " " +
												Calendar.getInstance().get(Calendar.HOUR_OF_DAY) +
										":" +Calendar.getInstance().get(Calendar.MINUTE) +
										":" +s );
			writeToLogFile.println("OS/Arch: " + this.getOSName() + " / " + this.getOSArch());
			writeToLogFile.println("Feature: " + feature.getVersionedIdentifier());
			writeToLogFile.println("---------------------------------------------------------------");
		}
		catch (java.io.IOException e) {
			System.out.println ("IOException occured in " + methodId);
			e.printStackTrace(); 
			// Without a log file the install goes on, and its log lines are dropped.
			writeToLogFile = new PrintWriter(new StringWriter());
			this.writeLog(methodId, "ERROR: IOException occured");
		}
    }
    
    
       
	/**
	 * Pads the method id with spaces to twenty characters so that messages line up; "unzip" gets
	 * fifteen spaces, and ids of twenty or more characters are written as they are. writeToLogFile
	 * must already be set by initializeWriters.
	 */
	public static void writeLog(String methodId, String message) {
		
		String blank = "                    ";
		String formatedId;
		
		if (methodId.length() < blank.length())
			formatedId = methodId + blank.substring(methodId.length());
		else
			formatedId = methodId;
		
		writeToLogFile.println("MethodId: " + formatedId + " - " + message); 		

	}

    // Process all non-plugin entries in a feature	
    public void completeInstall(IFeatureContentConsumer contentConsumer) throws CoreException {
        
        String methodId = "completeInstall";
		
		// Features with no non-plugin entries return before the log is opened, so nothing is
		// logged for them.
		if (nonPluginEntries.length == 0)
			return;
		
		// Opened before the try so that the finally below always has a writer to close.
		initializeWriters (contentConsumer);
		try {
			
	        for (int i = 0; i < nonPluginEntries.length; ++ i) {
			
	            INonPluginEntry entry = nonPluginEntries[i];
			
				this.writeLog(methodId, "INFO : handling non-plugin entry: " + entry.getIdentifier());
			
	            ContentReference[] contentReferences = feature.getFeatureContentProvider().getNonPluginEntryArchiveReferences(
					entry, monitor);
			
	            // Each entry must map to exactly one archive. Zero or several references abort the
	            // whole install with a CoreException.
	            if (contentReferences.length != 1) {
				
					this.writeLog(methodId, "ERROR: contentReferences != 1");
	                IStatus status = new Status(IStatus.ERROR,"update",0,
	                            "Expecting exactly one content reference for non-plugin entry: "
	                        +   entry.getIdentifier(),
	                            null);
	                throw new CoreException(status);
	            }
            
			
	            // The archive must be a local file because it is read through ZipFile.
	            if (!contentReferences[0].isLocalReference()) {

	  				this.writeLog(methodId, "ERROR: contentReference not a file");
					IStatus status = new Status(IStatus.ERROR,"update",0,
	                            "Expecting file based content reference for non-plugin entry: "
	                        +   entry.getIdentifier(),
	                            null);
	                throw new CoreException(status);
	           }
			
			
				File archive;
            
				try {
	                archive = contentReferences[0].asFile();
	            } catch (java.io.IOException e) {
	                System.out.println ("IOException occured in " + methodId);
					e.printStackTrace(); 
					this.writeLog(methodId, "ERROR: IOException opening contentReference");
					IStatus status = new Status(IStatus.ERROR,"update",0,
	                        "IOException opening contentReference for non-plugin entry: "
	                        +   entry.getIdentifier(),
	                        e);
	                throw new CoreException(status);
	            }
        
				// -- construct the target feature directory
				String targetDir = contentConsumer.getFeature().getSite().getURL().getPath();
			
				// The versioned identifier names the folder under features that holds
				// adinstallhandler.properties.
				String versionId = contentConsumer.getFeature().getVersionedIdentifier().toString();

				String wsPath = this.getWSInstallPath();
			
				// getDestDir throws when the install root was not found, and that stops the whole
				// install at this entry.
				String destDir = getDestDir(entry.getIdentifier(), targetDir + FEATURE_DIR + gSep + versionId, wsPath);

				// A ';' in the mapped value selects a -R or -B action. Such entries skip the
				// default unzip, and the loop moves on to the next entry.
				if (destDir.indexOf(';') !=  -1) {	// checking custom fix installation
					this.unzipWithInstruction(archive, destDir);
					continue;
				}

				// _this_ is the default installation case
				try {
					this.writeLog(methodId, "INFO : calling method unzip to " + destDir);
					this.unzip(archive, new File(destDir));
				} catch (java.io.IOException e) {
					System.out.println ("IOException occured in " + methodId);
					e.printStackTrace(); 
					this.writeLog(methodId, "ERROR: calling unzip: IOException occured");
					IStatus status = new Status(IStatus.ERROR,"update",0,
							"IOException calling unzip: " + archive.toString() + " to " +
											destDir, e);

					throw new CoreException(status);
				}
	        }
		
		} finally {
			// Closed after the last entry, or when an entry fails.
			writeToLogFile.println();
			writeToLogFile.close();
		}
    }

	/**
	 * Picks the action from the text after the first ';'. -R is checked before -B, and a value
	 * with neither does nothing, so that entry is not unpacked.
	 */
	public void unzipWithInstruction(File archive, String targetAndAction) throws CoreException {
		
		String methodName = "unzipWithInstruction";
		
		// targetAndAction has the format of: 
		// <target-dir>;-R<plugin-id_version>
		// <target-dir>;-B<relative_backup_dir>
		
		int i = targetAndAction.indexOf(';');
	
		if (targetAndAction.indexOf("-R", i) !=  -1)  // Replace Action
			this.unzipPlugin(archive, targetAndAction, i);
			
		else if (targetAndAction.indexOf("-B", i) !=  -1)	// Backup  Action
			this.unzipAndBackUp(archive, targetAndAction, i);
	}
	
	/**
	 * Parses "<dir>;-R<id>_<version>". The plugin id runs from after -R to the next underscore,
	 * and the version is everything after that underscore, so ";-Rcom.x.y_2.0.1" gives id com.x.y
	 * and version 2.0.1. The directory before ';' is not used; the plugin's own resolved location
	 * is the target.
	 */
	public void unzipPlugin(File archive, String targetAndAction, int i) throws CoreException {

        String methodId = "unzipPlugin";
		String targetDir = null;
		int z;
		
		// handle a "-R" action
		
		z = targetAndAction.indexOf("-R", i);
		i = targetAndAction.indexOf('_', z);
		
		String pluginId = targetAndAction.substring(z + 2, i); 			// plugin ID
		String pluginVersion = targetAndAction.substring(i + 1); 		// plugin version
		
		try {
			IPluginDescriptor pd = Platform.getPluginRegistry().getPluginDescriptor(pluginId, 
				new PluginVersionIdentifier(pluginVersion));
			
			// Resolving gives the plugin's install location as a URL string. Both recognised
			// scheme prefixes are five characters long, so cutting five characters leaves the
			// path.
			targetDir = Platform.resolve(pd.getInstallURL()).toString();
			
			if (targetDir.indexOf("file:") == 0) 
				targetDir = targetDir.substring(5);
			else if (targetDir.indexOf("http:") == 0)
				targetDir = targetDir.substring(5);
		
			// Files the archive would replace are moved out of the plugin directory before the
			// unzip writes over it.
			backup (archive, targetDir, targetDir + CUSTOM_FIX_BACKUP);
		
			writeLog(methodId, "INFO : calling method unzip to " + targetDir);
			unzip(archive, new File(targetDir));
			return;
			
		} catch (java.io.IOException e) {
			System.out.println ("IOException occured in " + methodId);
			e.printStackTrace(); 
			writeLog(methodId, "ERROR: calling unzip: IOException occured");
			IStatus status = new Status(IStatus.ERROR,"update",0,
					"IOException calling unzip: " + archive.toString() + " to " +
									targetDir, e);
			throw new CoreException(status);
		}
	}
	
	/**
	 * For "<dir>;-B<relative>", everything after -B is the backup folder, placed under the install
	 * root. The archive is then unpacked into the install root itself, not into <dir>.
	 */
	public void unzipAndBackUp(File archive, String targetAndAction, int i) throws CoreException {

        String methodId = "unzipAndBackUp";
		int z;
		
		z = targetAndAction.indexOf("-B", i);

		String installDir = this.getWSInstallPath();
		String backupDir = installDir + gSep + targetAndAction.substring(z + 2);
		
		try {
			// An empty install root means getWSInstallPath did not find the plugin path; the
			// exception is wrapped into the CoreException below.
			if (installDir.length() == 0)
				throw new IOException("WS Install_Dir is not found");

			backup (archive, installDir, backupDir);
	
			writeLog(methodId, "INFO : calling method unzip " + 
									archive.getPath() + " to " + installDir);
			unzip(archive, new File(installDir));
			return;
			
		} catch (java.io.IOException e) {
			System.out.println ("IOException occured in " + methodId);
			e.printStackTrace(); 
			writeLog(methodId, "ERROR: calling unzip: IOException occured");
			IStatus status = new Status(IStatus.ERROR,"update",0,
					"IOException calling unzip: " + archive.toString() + " to " +
									installDir, e);
			throw new CoreException(status);
		}
	}

	// -- backup the entries into a backupDir
	public void backup (File archive, String installDir, String backupDir) throws CoreException {
		
		String methodId = "backup";
		
		ZipFile zipFile = null;
		
		writeLog(methodId, "INFO : calling method backup " );
		
		// The backup directory is created before the null-archive check, so it exists even when
		// nothing is backed up.
		File bmsFeatureDir = new File(backupDir);
		if (!bmsFeatureDir.exists()) {
			bmsFeatureDir.mkdirs();
		}

        if (archive == null) {
            System.out.println("unzip: The file name is null");
			writeLog(methodId, "INFO : The file name is null");
            return;
        }
		try {
			if (archive.exists()) {
				zipFile = new ZipFile(archive);
			}

			// Walks the archive's file entries and moves the matching installed files into the
			// backup tree. An entry whose file is not installed has nothing to move, and the loop
			// continues.
			Enumeration entries = zipFile.entries();
			
			while (entries.hasMoreElements()) {
				ZipEntry nextEntry = (ZipEntry)entries.nextElement();
				String fileName = nextEntry.getName();
				
				if (nextEntry.isDirectory())
					continue;

				// The installed file keeps the full entry path, but the backup drops the first
				// path segment. Entry lib/a/x.jar is looked for at <install>/lib/a/x.jar and moved
				// to <backup>/a/x.jar, while an entry with no '/' keeps its whole name.
				File targetFile = new File(installDir + gSep + fileName);
				// -- use the relative name
				File backupFile = new File(backupDir + gSep + fileName.substring(fileName.indexOf('/') + 1)); 
				
				// Rejects entries such as ../x whose canonical path leaves either base directory;
				// the first such entry aborts the backup.
				if (!isInsideDir(new File(installDir), targetFile)
						|| !isInsideDir(bmsFeatureDir, backupFile)) {
					throw new IOException("Archive entry resolves outside of the target directory: " + fileName);
				}
				
				if (!backupFile.getParentFile().exists()) {
					backupFile.getParentFile().mkdirs();
				}
				// Because the file is moved rather than copied, it is missing from the install
				// tree until unzip writes the new one.
				targetFile.renameTo(backupFile);
			}
			zipFile.close();
			
		} 
		catch (java.lang.Exception e) {
			// Any exception, including runtime ones, closes the zip if it was opened and is then
			// wrapped into a CoreException.
			try {
				if (zipFile != null)
					zipFile.close();
			} catch (IOException ce) { /* the backup error is the one reported */ }
			System.out.println ("IOException occured in " + methodId);
            e.printStackTrace(); 
			writeLog(methodId, "ERROR: calling unzip: IOException occured");
			IStatus status = new Status(IStatus.ERROR,"update",0,
					"IOException calling backup: ", e);
			throw new CoreException(status);
		}
	}
	
	/**
	 * Derives the install root from where the plugin with the id below is installed. It keeps the
	 * text before "/plugins/<id>" and drops two more parent levels, so
	 * file:/opt/r/ws/eclipse/plugins/<id>/ gives file:/opt/r/ws/eclipse, then file:/opt/r, then
	 * /opt/r. Returns "" when the marker is absent, and callers treat that as not found.
	 */
	public String getWSInstallPath() throws CoreException {
		
		String methodId = "getWSInstallPath";
		String wsPath = "";
		
		// locate directory where the core ws bundle was installed
		String pluginId = "com.ibm.wasexpress";
		String s = "/plugins/" + pluginId; 

		try {
			IPluginDescriptor pd = Platform.getPluginRegistry().getPluginDescriptor(pluginId);
			String wsDir = Platform.resolve(pd.getInstallURL()).toString();
			
			int i = wsDir.indexOf(s);
		
			if (i < 0) { 
				writeLog(methodId, "ERROR: WS Install_Dir is not found");
			}
			else {
				// -- chop the string to locate web sphere install dir
				wsDir = wsDir.substring(0, i);
				File f = new File(wsDir);
				wsPath = f.getParentFile().getParentFile().getPath();
   
				// The scheme is cut only after the parent steps, because File treats it as part of
				// the first path name.
				if (wsPath.indexOf("file:") == 0) 
					wsPath = wsPath.substring(5);
				else if (wsPath.indexOf("http:") == 0)
					wsPath = wsPath.substring(5);
			}
			return (wsPath);
			
		} catch (java.io.IOException e) {
			System.out.println ("IOException occured in " + methodId);
			e.printStackTrace(); 
			writeLog(methodId, "ERROR: calling unzip: IOException occured");
			IStatus status = new Status(IStatus.ERROR,"update",0,
					"IOException calling getWSInstallPath: ", e);
			throw new CoreException(status);
		}
	}
	
	
	// -- Looks up the destination of an entry in adinstallhandler.properties
	//    in the feature directory and resolves it against wsPath.
	//    Values containing ';' (custom fix actions such as ";-R<pluginid_version>")
	//    are returned unchanged.

	public String getDestDir(String identifier, String featureDir, String wsPath) throws CoreException {
		
		String methodId = "getDestDir";
		this.writeLog(methodId, "INFO : start getDestDir");
		
		String destDir = null;
		String mapDir = null;
		
		try {
			Properties prop = new Properties();
			// The properties file must exist in the feature directory. A missing file becomes a
			// CoreException that stops the install.
			InputStream in = new FileInputStream(featureDir + "/" + EXTR_MAPPING_FILE_NAME);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		
			// Looked up by entry identifier. With wsPath /opt/r, a missing key or "." gives
			// /opt/r, "lib/ext" gives /opt/r/lib/ext, and "x;-Bbak" is returned unchanged.
			mapDir = prop.getProperty(identifier);
		
			// means same as wsPath
			if (mapDir == null)
				destDir = wsPath;
			
			// means custom fix backup and replace action
			else if (mapDir.indexOf(';') != -1)	 {
				destDir = mapDir;
				return (destDir);	
			}
			// means same as wsPath 
			else if (mapDir.equalsIgnoreCase("."))
				destDir = wsPath;
		
			else {
				destDir = wsPath + gSep + mapDir;
			}
			// A ';' value has already returned before this check, so action values pass even when
			// the root is empty; the -B handler checks again itself.
			if (wsPath.length() == 0)
				throw new IOException("WS Install_Dir is not found");
			return (destDir = this.getPathOSSep(destDir));
	
		} catch (java.io.IOException e) {
			System.out.println ("IOException occured in " + methodId);
			e.printStackTrace(); 
			this.writeLog(methodId, "ERROR: ");
			IStatus status = new Status(IStatus.ERROR,"update",0,
					"IOException calling : " + methodId, e);
			throw new CoreException(status);
		}
	}
	
    /**
     * Turns both slash kinds into the platform separator, so on Windows a/b\c becomes a\b\c.
     */
    private static String getPathOSSep(String targetDir) {
        return (targetDir.replace('\\',gSep.charAt(0))
                   .replace('/', gSep.charAt(0)));
    }


	/**
	 * Writes every file entry except the jar manifest under destination at the same relative path.
	 * Directory entries are skipped because unzipEntry creates the parent folders. A null archive
	 * returns without writing anything.
	 */
	public void unzip(File archive, File destination) throws IOException, InstallAbortedException {
        
        String methodId = "unzip";
		ZipFile zipFile = null;
		
        if (archive == null) {
            System.out.println("unzip: The file name is null");
			writeLog(methodId, "INFO : The file name is null");
            return;
        }

		if (archive.exists()) {
			zipFile = new ZipFile(archive);
		}
		try {
	        Enumeration entries = zipFile.entries();
       
			while (entries.hasMoreElements()) {
	            ZipEntry nextEntry = (ZipEntry)entries.nextElement();
	            String fileName = nextEntry.getName();
		
				if (nextEntry.isDirectory())
					continue;			
			
				if (nextEntry.getName().equals("META-INF/MANIFEST.MF"))  
					continue;
			
				String entryTarget = destination.getPath() + gSep + fileName;
				// The containment test runs on the separator-normalised path. Entries like ../../x
				// are refused, and the first one ends the unzip, leaving files already written in
				// place.
				if (!isInsideDir(destination, new File(getPathOSSep(entryTarget)))) {
					writeLog(methodId, "ERROR: archive entry outside of target directory: " + fileName);
					throw new IOException("Archive entry resolves outside of the target directory: " + fileName);
				}
			
	            unzipEntry(
	                zipFile,
	                nextEntry,
	                entryTarget);
	        }
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Compares canonical paths, which resolve .. segments. The added trailing separator keeps
	 * /opt/app2 from counting as inside /opt/app.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
    
    /**
     * Creates missing parent folders, then streams the entry into the file through the inherited
     * progress monitor, so a user cancel surfaces as InstallAbortedException.
     */
    public void unzipEntry(
        ZipFile zipFile,
        ZipEntry entry,
        String targetDir)
        throws IOException, InstallAbortedException {
        	
        String methodId = "unzipEntry";
        targetDir = getPathOSSep(targetDir);
  
		File targetFile = new File(targetDir);
        // Create the parent directory
        targetFile.getParentFile().mkdirs();
        // Manage the byte streams
        InputStream inS = new BufferedInputStream(zipFile.getInputStream(entry), gBufferSize);
        // FileOutputStream truncates any existing file at this path.
        OutputStream outS = new BufferedOutputStream(new FileOutputStream(targetFile), gBufferSize);
		try {
        	// An aborted copy is logged, its partly written file is deleted and the abort is
        	// rethrown. Both streams are closed in any case.
        	Utilities.copy(inS, outS, monitor);
        } catch (InstallAbortedException e) {
			System.out.println ("InstallAbortedException occured in unzipEntry");
			e.printStackTrace();
			this.writeLog(methodId, "ERROR: InstallAbortedException occured in unzipEntry");
			outS.close();
			targetFile.delete();
			throw e;
        } finally {
        	inS.close(); 
        	outS.close(); 
        }
    }

    /**
     * Maps os.name to short names, so Windows 10 gives win32 and SunOS gives solaris; any other
     * name is kept as reported. The result is cached in the static field after the first call.
     */
    public String getOSName() {
		if (null != gOSName ) {
			return gOSName;
		}
		String osName = System.getProperty("os.name");
		String s = osName.toLowerCase();
		if (s.startsWith("win")) {
			osName = "win32";
		} else if (s.startsWith("linux")) {
			osName = "linux";
		} else  if (s.equals("qnx")) {
		    osName = "qnx"; //$NON-NLS-1$
		} else if (s.equals("sunos")) { //$NON-NLS-1$
		    osName = "solaris"; //$NON-NLS-1$
		} else if (s.equals("solaris")) { //$NON-NLS-1$
		    osName = "solaris"; //$NON-NLS-1$
		} 
		gOSName = osName;
		return osName;
    }
    
    /**
     * Cached the same way as getOSName and written into the log header.
     */
    public String getOSArch() {
		if (null != gOSArch ) {
			return gOSArch;
		}
		String osArch = System.getProperty("os.arch");
		// "x86" in any case becomes "x86"; every other architecture is kept as reported.
		if (osArch.toLowerCase().equals("x86")) {
			osArch = "x86";
		} 
		gOSArch = osArch;
		return osArch;
	}
    
}
