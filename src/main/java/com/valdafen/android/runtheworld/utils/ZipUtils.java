package com.valdafen.android.runtheworld.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives into the app's files directory.
 */
public class ZipUtils {

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
   * The separator suffix matters: with base /x/files, the path /x/files2/a would pass a bare
   * prefix test but fails this one.
   */
  private static void ensureInside(String base, File file) throws IOException {
    String basePath = new File(base).getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
      throw new IOException("Zip entry outside target directory: " + file.getPath());
    }
  }

  /**
   * Unzip it
   * @param zipFile input zip file
   */
  public static void unzip(Context c, File zipFile) throws IOException {
    String PATH = c.getFilesDir().getAbsolutePath();

    // A missing zip file, and any failure inside the loop, throws to the caller; entries already
    // written stay in place.
    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
    try {

      byte[] buffer = new byte[8192];

      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null) {

        File file = new File(PATH , entry.getName());
        // Throws for an entry that resolves outside the files directory. The catch below then ends
        // extraction, and entries already written stay in place.
        ensureInside(PATH, file);
        // Every extracted file and directory is registered for deletion when the virtual machine
        // exits normally.
        file.deleteOnExit();

        File dir = entry.isDirectory() ? file : file.getParentFile();

        if (dir != null) {
          if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
              throw new FileNotFoundException("Failed to ensure directory: " +
                      dir.getAbsolutePath());
            }
          }
        }

        if (entry.isDirectory()){
          continue;
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
          int size = 0;
          // read returns -1 at the end of the current entry, not the whole archive, so only this
          // entry's bytes are copied.
          while ((size = zin.read(buffer)) != -1) {
            out.write(buffer, 0, size);
          }
        } finally {
          out.close();
        }
      }
    } catch (Exception e){
      e.printStackTrace();
      throw e;
    }
    finally {
      zin.close();
    }
  }

  /**
   * Unzip it
   * @param Asset input zip file
   */
  public static void unzipAsset(Context c, String Asset) throws IOException {
    // As in unzip, an error on any entry propagates to the caller.
    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(c.getAssets().open(Asset)));
    try {

      byte[] buffer = new byte[8192];

      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null) {

        // Entry names resolve against the files directory, as in unzip.
        File file = new File(c.getFilesDir(), entry.getName());
        file.deleteOnExit();

        File dir = entry.isDirectory() ? file : file.getParentFile();

        if (dir != null) {
          if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
              throw new FileNotFoundException("Failed to ensure directory: " +
                      dir.getAbsolutePath());
            }
          }
        }

        if (entry.isDirectory()){
          continue;
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
          int size = 0;
          while ((size = zin.read(buffer)) != -1) {
            out.write(buffer, 0, size);
          }
        } finally {
          out.close();
        }
      }
    } finally {
      zin.close();
    }
  }
}
