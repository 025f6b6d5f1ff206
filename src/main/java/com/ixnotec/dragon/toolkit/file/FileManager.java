package com.ixnotec.dragon.toolkit.file;

import NinaCore.Checker;
import NinaCore.ExpansionZipFile;
import NinaCore.Logger;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Interface to read, write, and store files on local storage
 */
public class FileManager
{
   /**
    * Indicates the status of an expansion file.
    */
   public enum ExpansionStatus
   {
      /**
       * OK is the only status that leads to a mount.
       */
      OK, FILE_NOT_FOUND, DIR_NOT_FOUND, FILE_CORRUPTED, SDCARD_ERROR, UNPACKING_ERROR, UNKNOWN_ERROR
   }

   /**
    * Creates a file manager
    * 
    * @param context
    *           context in which the files will be manipulated
    * @param assetExt
    *           extension appended to files when stored into the APK. For a file called test, if
    *           assetExt equals .mp3, test is actually stored as test.mp3 in the APK. If null, no
    *           extension is used
    * @param assetPath
    *           path of the assets. If null, the assets will not be used
    */
   public FileManager (Context context, String assetExt, String assetPath)
   {
      this (context, assetExt, assetPath, null, null);
   }

   /**
    * Creates a file manager
    * 
    * @param context
    *           context in which the files will be manipulated
    * @param internalFilePath
    *           path used when reading/writing files to the device's internal storage. Files stored
    *           to this location take precedence over files stored into the APK. If null, the
    *           internal storage location will not be used. You can use an empty string as a
    *           parameter to indicate the Context's internal files directory. Use with caution.
    */
   public FileManager (Context context, String internalFilePath)
   {
      this (context, null, null, internalFilePath, null);
   }

   /**
    * Creates a file manager
    * 
    * @param context
    *           context in which the files will be manipulated
    * @param assetExt
    *           extension appended to files when stored into the APK. For a file called test, if
    *           assetExt equals .mp3, test is actually stored as test.mp3 in the APK. If null, no
    *           extension is used
    * @param assetPath
    *           path of the assets. If null, the assets will not be used
    * @param internalFilePath
    *           path used when reading/writing files to the device's internal storage. Files stored
    *           to this location take precedence over files stored into the APK. If null, the
    *           internal storage location will not be used. You can use an empty string as a
    *           parameter to indicate the Context's internal files directory. Use with caution.
    */
   public FileManager (Context context, String assetExt, String assetPath, String internalFilePath)
   {
      this (context, assetExt, assetPath, internalFilePath, null);
   }

   /**
    * Creates a file manager
    * 
    * @param context
    *           context in which the files will be manipulated
    * @param assetExt
    *           extension appended to files when stored into the APK. For a file called test, if
    *           assetExt equals .mp3, test is actually stored as test.mp3 in the APK. If null, no
    *           extension is used
    * @param assetPath
    *           path of the assets. If null, the assets will not be used
    * @param internalFilePath
    *           path used when reading/writing files to the device's internal storage. Files stored
    *           to this location take precedence over files stored into the APK. If null, the
    *           internal storage location will not be used. You can use an empty string as a
    *           parameter to indicate the Context's internal files directory. Use with caution.
    * @param externalFilePath
    *           This allows to point to another directory where the files are stored (example: SD
    *           card). Files stored to this location take precedence over files stored to
    *           internalFilePath. If null, the external location will not be used. You can use an
    *           empty string as a parameter to indicate the default external storage directory.
    */
   public FileManager (Context context, String assetExt, String assetPath, String internalFilePath, String externalFilePath)
   {
      Checker.checkArg ("context", context);

      Checker.checkArgs ("assetExt, assetPath, internalFilePath and externalFilePath", new Object[] {assetExt, assetPath, internalFilePath, externalFilePath});

      // An empty string selects the Context's files directory itself. Any other value becomes a
      // subdirectory of it, e.g. "models" gives filesDir + "/models".
      if (internalFilePath == null)
      {
         this.internalFilePath = null;
      }
      else
      {
         if (internalFilePath.length () == 0)
            this.internalFilePath = context.getFilesDir ().toString ();
         else
            this.internalFilePath = context.getFilesDir () + File.separator + internalFilePath;
      }

      if (externalFilePath == null)
      {
         this.externalFilePath = null;
      }
      else
      {
         // An external path that is not empty is used as given, not resolved against the external
         // storage directory.
         if (externalFilePath.length () == 0)
            this.externalFilePath = Environment.getExternalStorageDirectory ().toString ();
         else
            this.externalFilePath = externalFilePath;
      }

      // Keeps the application context so the manager does not hold the caller's context, such as
      // an Activity, alive.
      this.context = context.getApplicationContext ();
      // Null becomes "", so concatenations and endsWith below always work. With "" every asset
      // name passes the endsWith filter.
      this.assetExt = assetExt == null ? "" : assetExt;
      this.assetPath = assetPath;
      assetFileNames = new TreeSet<String> ();
      if (assetPath != null)
      {
         try
         {
            // Assets are listed once, and all later asset lookups use this snapshot. A listing
            // failure is only logged and leaves the set empty, which disables APK assets without
            // failing construction.
            final String[] assetPathFiles = context.getAssets ().list (assetPath);
            for (String assetPathFile : assetPathFiles)
               if (assetPathFile.endsWith (this.assetExt))
                  assetFileNames.add (assetPathFile);

         }
         catch (IOException e)
         {
            Logger.logException (this, "Error listing assets in " + assetPath, e);
         }
      }
      // LinkedHashMap keeps mount order, and every lookup walks it backwards so the most recently
      // mounted expansion wins. Mounting the same fileName again replaces its value but keeps its
      // original position in that order.
      mountedExpansions = new LinkedHashMap<String, ExpansionMount> ();
   }

   /**
    * Context and mounted expansions are left out of hashCode and equals. Two managers with the
    * same paths and asset listing are equal whatever is mounted.
    */
   @Override
   public final int hashCode ()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + (assetExt == null ? 0 : assetExt.hashCode ());
      result = prime * result + (assetPath == null ? 0 : assetPath.hashCode ());
      result = prime * result + (assetFileNames == null ? 0 : assetFileNames.hashCode ());
      result = prime * result + (externalFilePath == null ? 0 : externalFilePath.hashCode ());
      result = prime * result + (internalFilePath == null ? 0 : internalFilePath.hashCode ());
      return result;
   }

   @Override
   public final boolean equals (Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass () != obj.getClass ())
         return false;
      FileManager other = (FileManager) obj;
      if (assetExt == null)
      {
         if (other.assetExt != null)
            return false;
      }
      else if (!assetExt.equals (other.assetExt))
         return false;
      if (assetPath == null)
      {
         if (other.assetPath != null)
            return false;
      }
      else if (!assetPath.equals (other.assetPath))
         return false;
      if (assetFileNames == null)
      {
         if (other.assetFileNames != null)
            return false;
      }
      else if (!assetFileNames.equals (other.assetFileNames))
         return false;
      if (externalFilePath == null)
      {
         if (other.externalFilePath != null)
            return false;
      }
      else if (!externalFilePath.equals (other.externalFilePath))
         return false;
      if (internalFilePath == null)
      {
         if (other.internalFilePath != null)
            return false;
      }
      else if (!internalFilePath.equals (other.internalFilePath))
         return false;
      return true;
   }

   /**
    * Retrieves a file (meant to be used from the JNI layer only).
    * 
    * @param fileName
    *           The file to retrieve.
    * @param openMode
    *           0 for reading, 1 for writing
    * @return the FileJNI object representing the file or null.
    */
   FileJni getFileJni (String fileName, int openMode)
   {
      // JNI lookup order is external (reading only), then internal, then assets (reading only).
      // With openMode 1 only the internal location is used.
      if (openMode == 0 && externalFilePath != null)
      {
         final File extFile = getRealFile (externalFilePath, fileName, 0);
         if (extFile != null)
         {
            return new FileJni (extFile);
         }
      }

      // With openMode 1, getRealFile creates a missing file. So null here means there is no
      // internal path or creation failed.
      final File intFile = getRealFile (internalFilePath, fileName, openMode);
      if (intFile != null)
      {
         return new FileJni (intFile);
      }

      AssetFileDescriptor assetFile = null;
      if (openMode == 0)
         assetFile = getAssetFile (fileName, assetExt);
      if (assetFile != null)
      {
         return new FileJni (assetFile);
      }

      return null;
   }

   /**
    * Returns the current status for a given expansion file.
    * 
    * @param fileName
    *           The path of the expansion file.
    */
   public ExpansionStatus getExpansionFileStatus (String fileName)
   {
      Checker.checkStringArg ("fileName", fileName);

      // The archive is parsed only after the storage and parent directory checks pass.
      ExpansionStatus status = checkStorageStatus (fileName);
      if (status == ExpansionStatus.OK)
      {
         // The parsed archive is not kept; this only reports whether parsing succeeds.
         return parseExpansionFile (fileName).second;
      }
      else
      {
         return status;
      }
   }

   /**
    * Mounts the given expansion file with an empty sub path.
    */
   public ExpansionStatus mountExpansionFile (String fileName)
   {
      return mountExpansionFile (fileName, "");
   }

   /**
    * Parses and mounts the expansion file found at the given path. Must be called before
    * attempting to read files from it.
    * 
    * @param obbPath
    *           The directory containing the expansion file.
    * @param fileName
    *           The name of the expansion file.
    * @param subPath
    *           Sub directory inside the expansion file where the files are looked up. Do not add a
    *           slash at the beginning and end of the subpath.
    */
   @Deprecated
   public ExpansionStatus mountExpansionFile (String obbPath, String fileName, String subPath)
   {
      Checker.checkArg ("path", (Object) obbPath);
      Checker.checkStringArg ("fileName", fileName);
      return mountExpansionFile (obbPath + File.separator + fileName, subPath);
   }

   /**
    * Parses and mounts the expansion file found at the given path. Must be called before
    * attempting to read files from it.
    * 
    * @param fileName
    *           The path of the expansion file. Note: it does not operate in the same way than the
    *           way other methods of the FileManager use the fileName.
    * @param subPath
    *           Sub directory inside the expansion file where the files are looked up. Default is
    *           the empty string. Do not add a slash at the beginning and end of the subpath.
    */
   public ExpansionStatus mountExpansionFile (String fileName, String subPath)
   {
      Checker.checkStringArg ("fileName", fileName);
      Checker.checkArg ("subPath", (Object) subPath);
      ExpansionStatus status = ExpansionStatus.OK;

      ExpansionZipFile expFile = null;

      // check storage state
      status = checkStorageStatus (fileName);
      if (status == ExpansionStatus.OK)
      {
         // parse and save expansion files
         Pair<ExpansionZipFile, ExpansionStatus> fileStatus = parseExpansionFile (fileName);
         expFile = fileStatus.first;
         status = fileStatus.second;
      }

      if (status == ExpansionStatus.OK)
      {
         // Only an OK result mounts. On failure, an earlier mount under the same name stays in
         // place.
         mountedExpansions.put (fileName, new ExpansionMount (expFile, subPath));
      }

      return status;
   }

   /**
    * SDCARD_ERROR is returned only when the path lies under the external storage directory and
    * that storage is not mounted. Otherwise only the parent directory is checked, not the file
    * itself. A bare name with no parent gives DIR_NOT_FOUND.
    */
   private static ExpansionStatus checkStorageStatus (String fileName)
   {
      ExpansionStatus status = ExpansionStatus.UNKNOWN_ERROR;
      // Check storage state
      if (fileName.contains (Environment.getExternalStorageDirectory ().getPath ())
            && !Environment.getExternalStorageState ().equals (Environment.MEDIA_MOUNTED))
      {
         status = ExpansionStatus.SDCARD_ERROR;
      }
      else
      {
         File file = new File (fileName).getParentFile ();
         if ((file == null) || !file.exists ())
            status = ExpansionStatus.DIR_NOT_FOUND;
         else
            status = ExpansionStatus.OK;
      }
      return status;
   }

   private static Pair<ExpansionZipFile, ExpansionStatus> parseExpansionFile (String fileName)
   {
      ExpansionStatus status = ExpansionStatus.UNKNOWN_ERROR;
      ExpansionZipFile expFile = null;
      // check if obb file exist
      try
      {
         // Any exception from opening the archive, including a plain I/O failure, is reported as
         // FILE_CORRUPTED.
         if (new File (fileName).isFile ())
         {
            expFile = new ExpansionZipFile (fileName);
            status = ExpansionStatus.OK;
         }
         else
            status = ExpansionStatus.FILE_NOT_FOUND;
      }
      catch (Exception e)
      {
         Logger.warn (FileManager.class, "Unable to parse expansion files.");
         status = ExpansionStatus.FILE_CORRUPTED;
      }

      return new Pair<ExpansionZipFile, ExpansionStatus> (expFile, status);
   }

   /*
    * Unmount an expansion pack that was previously mounted. Use this method when you will no longer
    * access files in an expansion pack. For instance, if the app is being used by one language,
    * every time the language is changed, call this method to unmount language-specific files.
    */
   @Deprecated
   public void unmountExpansionFile (String filePath, String fileName)
   {
      Checker.checkArg ("path", (Object) filePath);
      Checker.checkStringArg ("fileName", fileName);
      unmountExpansionFile (filePath + File.separator + fileName);
   }

   /*
    * Unmount an expansion pack that was previously mounted. Use this method when you will no longer
    * access files in an expansion pack. For instance, if the app is being used by one language,
    * every time the language is changed, call this method to unmount language-specific files.
    */
   public void unmountExpansionFile (String fileName)
   {
      Checker.checkStringArg ("fileName", fileName);
      // An unknown name is only logged.
      if (mountedExpansions.remove (fileName) == null)
      {
         Logger.warn (this, "Unable to unmount " + fileName);
      }
   }

   /**
    * Opens a file in the manager's internal storage location for writing. If a file with the same
    * name already exists it will be overridden. Use with caution.
    * 
    * @param fileName
    *           name of the file to open for writing.
    * @return an output stream for the file, or null if the file could not be opened.
    */
   public FileOutputStream openFileForWriting (String fileName)
   {
      // All writes go to the internal location; without one this fails the state check.
      Checker.checkState (this, internalFilePath != null, "File manager isn't configured with an internal file path");
      Checker.checkArg ("fileName", (Object) fileName);

      final File file = new File (internalFilePath, fileName);
      // Missing parent directories are created first. FileOutputStream then truncates any existing
      // file.
      if (createDirectories (file.getParentFile ()))
      {
         try
         {
            final FileOutputStream fout = new FileOutputStream (file);
            return fout;
         }
         catch (Exception e)
         {
            Logger.error (this, "Unable to open output stream for file " + fileName);
         }
      }
      return null;
   }

   /**
    * Opens a file in the manager's internal storage location for writing. If a file with the same
    * name already exists it will be overridden. Use with caution.
    * 
    * This is a non-byte version that uses UTF-8 encoding.
    * 
    * @param fileName
    *           name of the file to open for writing.
    * @return a writer for the file, or null if the file could not be opened.
    */
   public Writer openFileForWritingChar (String fileName)
   {
      Checker.checkState (this, internalFilePath != null, "File manager isn't configured with an internal file path");
      Checker.checkArg ("fileName", (Object) fileName);

      final File file = new File (internalFilePath, fileName);
      if (createDirectories (file.getParentFile ()))
      {
         try
         {
            final FileOutputStream fout = new FileOutputStream (file);
            // Encoding is fixed to UTF-8 rather than the platform default.
            final Writer w = new OutputStreamWriter (fout, "UTF-8");
            return w;
         }
         catch (Exception e)
         {
            Logger.error (this, "Unable to open output stream for file " + fileName);
         }
      }

      return null;
   }

   /**
    * Opens a file for reading. Searches the following locations in order:
    * {@link #externalFilePath}, {@link #internalFilePath}, and {@link #assetPath}; and returns a
    * stream for the first matching file.
    * 
    * @param fileName
    *           name of the file to open for reading.
    * @return an input stream for the file, or null if the file can not be found.
    */
   public FileInputStream openFileForReading (String fileName)
   {
      Checker.checkArg ("fileName", (Object) fileName);

      File file = null;
      // Read precedence is external, then internal, then assets. The first existing file shadows
      // any file of the same name further down.
      if (externalFilePath != null)
      {
         file = new File (externalFilePath, fileName);
         if (!file.exists ())
         {
            file = null;
         }
      }

      if (internalFilePath != null && file == null)
      {
         file = new File (internalFilePath, fileName);
         if (!file.exists ())
         {
            file = null;
         }
      }

      AssetFileDescriptor assetFile = null;
      if (file == null)
         assetFile = getAssetFile (fileName, assetExt);

      if (file != null || assetFile != null)
      {
         try
         {
            if (file != null)
            {
               final FileInputStream fin = new FileInputStream (file);
               return fin;
            }
            else
            {
               // The asset stream is positioned at the asset's own data, not at the start of the
               // containing file.
               final FileInputStream fin = assetFile.createInputStream ();
               return fin;
            }
         }
         catch (Exception e)
         {
            Logger.error (this, "Unable to open input stream for file " + fileName);
         }
      }

      return null;
   }

   /**
    * Returns the names of all readable files containing a certain String.
    * 
    * @param part
    *           the string to seek.
    * @return the names of the readable files containing the string, or null if there are none.
    */
   public String[] findFiles (final String part)
   {
      FilenameFilter filter = new FilenameFilter ()
      {
         @Override
         public boolean accept (File dir, String name)
         {
            return name.contains (part);
         }

         @Override
         public String toString ()
         {
            return part;
         }
      };
      return filterFiles (filter);
   }

   /**
    * Returns the names of all readable files matching a certain pattern.
    * 
    * @param p
    *           the pattern to look for.
    * @return the names of the readable files matching the pattern, or null if there are none.
    */
   public String[] findFiles (final Pattern p)
   {
      FilenameFilter filter = new FilenameFilter ()
      {
         @Override
         public boolean accept (File dir, String name)
         {
            return p.matcher (name).matches ();
         }

         @Override
         public String toString ()
         {
            return p.pattern ();
         }
      };
      return filterFiles (filter);
   }

   // Helper for findFiles()
   private String[] filterFiles (FilenameFilter filter)
   {
      // Returns null rather than an empty array when nothing matches or when the search throws.
      String[] matchingFiles = null;
      try
      {
         ArrayList<String> list = new ArrayList<String> ();
         ArrayList<ExpansionMount> mounts = new ArrayList<ExpansionMount> ();
         // LinkedHashMap only iterates forward, so the mounts are copied into a list to walk them
         // newest first.
         for (String mountName : mountedExpansions.keySet ())
         {
            mounts.add (mountedExpansions.get (mountName));
         }

         // most recently mounted expansion files first
         for (int i = mounts.size () - 1; i >= 0; i--)
         {
            if (mounts.get (i).expansionFile != null)
            {
               String mountDir = "";
               if (mounts.get (i).subPath.length () > 0)
               {
                  mountDir = mounts.get (i).subPath + File.separator;
               }
               ExpansionZipFile.Entry[] files = mounts.get (i).expansionFile.getEntries (mountDir);
               if (files != null)
               {
                  for (ExpansionZipFile.Entry file : files)
                  {
                     // Names are reported relative to the mount sub path. With subPath "en", the
                     // entry "en/a.bin" is listed as "a.bin". Filters receive a null directory for
                     // expansion and asset entries.
                     String name = file.fileName.replace (mountDir, "");
                     if (filter.accept (null, name))
                        list.add (name);
                  }
               }
            }
         }

         if (assetPath != null)
         {
            for (String fileName : assetFileNames)
            {
               // Strips assetExt so names match what openFileForReading accepts. With assetExt
               // ".mp3", "test.mp3" is listed as "test".
               String fileFileName = fileName.substring (0, fileName.endsWith (assetExt) ? fileName.length () - assetExt.length () : fileName.length ());
               if (filter.accept (null, fileFileName))
                  list.add (fileFileName);
            }
         }

         // Results are listed as expansions, assets, internal, then external. This differs from
         // read precedence, and a name present in several locations appears once per location.
         if (internalFilePath != null)
         {
            String[] files = new File (internalFilePath).list (filter);
            if (files != null)
            {
               for (String file : files)
               {
                  list.add (file);
               }
            }
         }
         if (externalFilePath != null)
         {
            String[] files = new File (externalFilePath).list (filter);
            if (files != null)
            {
               for (String file : files)
               {
                  list.add (file);
               }
            }
         }

         if (list.size () > 0)
         {
            matchingFiles = new String[list.size ()];
            list.toArray (matchingFiles);
         }
         else
         {
            StringBuilder builder = new StringBuilder ("No file matches \"");
            builder.append (filter.toString ()).append ("\" pattern.");
         }
      }
      catch (Exception e)
      {
         Logger.logException (this, "Error while searching for files with a pattern.", e);
      }

      return matchingFiles;
   }

   /**
    * Returns true if the file exists in local storage.
    * 
    * @param fileName
    *           name of the file to look for.
    * @return true if the file exists in local storage, false otherwise.
    */
   public boolean exists (final String fileName)
   {
      ArrayList<ExpansionMount> mounts = new ArrayList<ExpansionMount> ();
      for (String mountName : mountedExpansions.keySet ())
      {
         mounts.add (mountedExpansions.get (mountName));
      }
      // Checks expansions, assets, internal, then external storage, and returns true on the first
      // hit. An expansion entry counts when its full name contains fileName anywhere.
      for (int i = mounts.size () - 1; i >= 0; i--)
      {
         if (mounts.get (i).expansionFile != null)
         {
            String mountDir = "";
            if (mounts.get (i).subPath.length () > 0)
            {
               mountDir = mounts.get (i).subPath + File.separator;
            }
            ExpansionZipFile.Entry[] files = mounts.get (i).expansionFile.getEntries (mountDir);
            for (ExpansionZipFile.Entry file : files)
            {
               if (file.fileName.contains (fileName))
                  return true;
            }

         }
      }
      if (assetPath != null)
      {
         // Asset names are stored with their extension, so the extension is appended before
         // comparing.
         String fileNameExt = fileName + assetExt;
         if (assetFileNames.contains (fileNameExt))
            return true;
      }
      if (internalFilePath != null)
      {
         File file = new File (internalFilePath, fileName);
         if (file.exists ())
            return true;
      }
      if (externalFilePath != null)
      {
         File file = new File (externalFilePath, fileName);
         // External is the last location, so its result is returned directly.
         return file.exists ();
      }

      return false;
   }

   /**
    * Renames a file
    * 
    * @param fromFileName
    *           initial name of the file
    * @param toFileName
    *           new name of the file
    * @return true if the operation was successful.
    */
   public boolean rename (String fromFileName, String toFileName)
   {
      // Only the internal location can be modified. Without it the call is logged and returns
      // false.
      if (internalFilePath != null)
         return new File (internalFilePath, fromFileName).renameTo (new File (internalFilePath, toFileName));
      else
         Logger.warn (this, "Unable to rename file " + fromFileName + " to " + toFileName);
      return false;
   }

   /**
    * Deletes a file
    * 
    * @param fileName
    *           name of the file to delete.
    * @return true if the operation was successful.
    */
   public boolean delete (String fileName)
   {
      if (internalFilePath != null)
         return new File (internalFilePath, fileName).delete ();
      else
         Logger.warn (this, "Unable to delete file " + fileName);
      return false;
   }

   /**
    * Creates a directory
    * 
    * @param dirName
    *           name of the directory to create.
    * @return true if the directory was created or already existed, false on failure.
    */
   public boolean createDir (String dirName)
   {
      if (internalFilePath != null)
         return createDirectories (new File (internalFilePath, dirName));
      else
         Logger.warn (this, "Unable to create directory " + dirName);
      return false;
   }

   /**
    * Deletes a directory
    * 
    * @param dirName
    *           name of the directory to delete.
    * @return true if the directory was deleted, false on failure.
    */
   public boolean deleteDir (String dirName)
   {
      if (internalFilePath != null)
         return deleteRecursively (new File (internalFilePath, dirName));
      else
         Logger.warn (this, "Unable to delete directory " + dirName);
      return false;
   }

   /**
    * Deletes depth first and stops at the first failure, which can leave a partly deleted tree. A
    * path that does not exist returns false.
    */
   private boolean deleteRecursively (File dir)
   {
      if (!dir.exists ())
         return false;
      if (dir.isDirectory ())
      {
         File[] children = dir.listFiles ();
         for (File child : children)
         {
            if (child.isDirectory ())
            {
               if (!deleteRecursively (child))
                  return false;
            }
            else
            {
               if (!child.delete ())
                  return false;
            }
         }
      }
      return dir.delete ();
   }

   /**
    * Returns the file size
    * 
    * @return the file size, in bytes. If the file does not exist, returns -1.
    */
   public int getSize (String fileName)
   {
      // Uses the same precedence as openFileForReading. File lengths are narrowed to int.
      File file = null;
      if (externalFilePath != null)
      {
         file = new File (externalFilePath, fileName);
         if (file.exists ())
         {
            return (int) file.length ();
         }
      }
      if (internalFilePath != null)
      {
         file = new File (internalFilePath, fileName);
         if (file.exists ())
         {
            return (int) file.length ();
         }
      }
      AssetFileDescriptor fd = getAssetFile (fileName, assetExt);
      if (fd != null)
      {
         // Wrapped so the declared asset length is read and the descriptor is closed before
         // returning.
         FileJni jniFile = new FileJni (fd);
         int length = jniFile.getLength ();
         jniFile.close ();
         return length;
      }
      return -1;
   }

   /**
    * Returns a file descriptor for the asset, looked up first in the mounted expansion files and
    * then in the APK assets.
    * 
    * @return a file descriptor pointing to the asset, or null on error.
    */
   protected AssetFileDescriptor getAssetFile (String fileName, String assetExt)
   {
      ArrayList<ExpansionMount> mounts = new ArrayList<ExpansionMount> ();
      for (String mountName : mountedExpansions.keySet ())
      {
         mounts.add (mountedExpansions.get (mountName));
      }

      for (int i = mounts.size () - 1; i >= 0; i--)
      {
         if (mounts.get (i).expansionFile != null)
         {
            // A leading "subPath/" is stripped and then added back. With subPath "en", both
            // "a.bin" and "en/a.bin" look up the entry "en/a.bin". An empty subPath means the
            // archive root, so the name is looked up as it is.
            final String mountDir = mounts.get (i).subPath.length () > 0 ? mounts.get (i).subPath + File.separator : "";
            final String entryName = fileName.replace (mountDir, "");
            final AssetFileDescriptor fileDescriptor = mounts.get (i).expansionFile.getAssetFileDescriptor (mountDir + entryName);
            if (fileDescriptor != null)
            {
               StringBuilder builder = new StringBuilder ("Found asset file (in expansion file) ");
               builder.append (fileName);
               return fileDescriptor;
            }
         }
      }

      if (assetPath != null)
      {
         final String zippedfileName = fileName + assetExt;
         if (assetFileNames.contains (zippedfileName))
         {
            // An empty assetPath means the assets root, so no separator is prefixed.
            final String path = assetPath.length () == 0 ? zippedfileName : assetPath + File.separator + zippedfileName;

            try
            {
               final AssetFileDescriptor fileDescriptor = context.getAssets ().openFd (path);
               if (fileDescriptor != null)
               {
                  StringBuilder builder = new StringBuilder ("Found asset file ");
                  builder.append (zippedfileName);
                  return fileDescriptor;
               }

               Logger.error (this, "Unexpected error opening asset file " + zippedfileName);
            }
            catch (IOException e)
            {
               Logger.logException (this, "Exception opening asset file " + zippedfileName, e);
            }
         }
         else
         {
            StringBuilder b = new StringBuilder ("Asset file ");
            b.append (fileName).append (" not found");
         }
      }

      return null;
   }

   /**
    * Returns the real file, creating it when opened for writing (openMode 1).
    * 
    * @return the file, or null on error.
    */
   protected File getRealFile (String path, String fileName, int openMode)
   {
      // A null path yields null, so callers can pass a location that is not configured.
      if (path != null)
      {
         final File file = new File (path, fileName);
         if (!file.exists ())
         {
            // Only openMode 1 creates a missing file, after creating its directory. Any other mode
            // returns null for a missing file.
            if (openMode == 1)
            {
               try
               {
                  if (!createDirectories (new File (path)))
                  {
                     Logger.warn (this, "Target folder: " + path + " is not a directory.  Cannot create " + fileName);
                     return null;
                  }
                  file.createNewFile ();
               }
               catch (IOException e)
               {
                  Logger.error (this, "File " + path + File.separator + fileName + " could not be created: " + e);
                  return null;
               }
            }
            else
            {
               StringBuilder b = new StringBuilder ("File ");
               b.append (fileName).append (" not found");
               return null;
            }

         }

         StringBuilder builder = new StringBuilder ("Found file ");
         builder.append (path).append (File.separator).append (fileName);
         return file;
      }

      return null;
   }

   // Helper for FileManager to create the directory structure
   private boolean createDirectories (File dir)
   {
      // Null security
      if (dir == null)
         return false;

      // If the target directory exists, return success
      if (dir.isDirectory ())
         return true;

      // Validates that the parent directory exists
      final File parentDir = dir.getParentFile ();
      // Reaching a root without finding an existing directory fails.
      if (parentDir == null)
         return false;

      if (!parentDir.isDirectory ())
      {
         // Recursively create the structure of directories
         if (!createDirectories (parentDir))
            return false;
      }
      // Create the last/current directory
      return dir.mkdir ();
   }

   // The file may be in a file path or in the assets
   private final String internalFilePath;
   private final String externalFilePath;
   private final Context context;
   private final String assetExt;
   private final String assetPath;
   private final TreeSet<String> assetFileNames;
   // maps a path+filename to the expansionMount object
   private final LinkedHashMap<String, ExpansionMount> mountedExpansions;

   /**
    * Pairs a parsed expansion archive with the sub path where its files are looked up. An empty
    * subPath means the archive root.
    */
   final class ExpansionMount
   {
      ExpansionMount (ExpansionZipFile expFile, String subPath)
      {
         this.expansionFile = expFile;
         this.subPath = subPath;
      }

      final ExpansionZipFile expansionFile;
      final String subPath;
   }
}
