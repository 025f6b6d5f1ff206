/*
 * Wraps one source for native code, either a plain file reached by its absolute path or an asset
 * descriptor reached by descriptor, start offset and length. Getters for the other kind return
 * null, 0 or -1. close releases only the descriptor.
 */
package com.ixnotec.dragon.toolkit.file;

import NinaCore.Logger;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps either a real file or an asset file descriptor for the JNI layer
 */
final class FileJni
{
   public FileJni (File file)
   {
      this.file = file;
      assetFile = null;
   }

   public FileJni (AssetFileDescriptor assetFile)
   {
      this.assetFile = assetFile;
      this.file = null;
   }

   public final FileDescriptor getFD ()
   {
      return assetFile != null ? assetFile.getFileDescriptor () : null;
   }

   public final String getFileName ()
   {
      return file != null ? file.getAbsolutePath () : null;
   }

   public final int getStartOffset ()
   {
      return assetFile != null ? (int) assetFile.getStartOffset () : 0;
   }

   public final int getLength ()
   {
      // For plain files, -1 stands for no declared length; the native side then works from the
      // path instead.
      return assetFile != null ? (int) assetFile.getDeclaredLength () : -1;
   }

   public final void close ()
   {
      if (assetFile != null)
      {
         try
         {
            assetFile.close ();
         }
         catch (IOException e)
         {
            Logger.logException (this, "Error closing file", e);
         }
         // Clearing the field makes a repeated close do nothing and makes later getFD calls return
         // null.
         assetFile = null;
      }
   }

   private final File file;
   private AssetFileDescriptor assetFile;
}
