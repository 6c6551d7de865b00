/*
 * Handles files under the "remotehub" folder on external storage. Protocol files are kept in bin/
 * under the last path segment of their download URL. createRemoteProtocolFile and
 * isRemoteFileExist derive that name the same way, so an existence check and a later creation
 * refer to the same file. write copies a stream into a file, getByteArrayFromFile reads a whole
 * file into memory, and deleteAllFiles empties a directory tree.
 */
package com.dalrator.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Computed once when the class loads, from the external storage directory at that moment.
     */
    public static final String UCON_BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/remotehub/";
    public static final String UCON_BIN_PATH = UCON_BASE_PATH + "bin/";
    public static final String UCON_TEST_BIN_PATH = UCON_BASE_PATH + "test/";
    public static final String UCON_IMG_PATH = UCON_BASE_PATH + "image/";
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * 写文件
     */
    public static boolean write(File file, InputStream is) {
        // Returns true only after every byte has been copied and flushed. Any IOException leaves
        // the result false, and the file may then be partly written.
        boolean res = false;
        FileOutputStream fos = null;
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            fos = new FileOutputStream(file);
            // Stops when read returns -1 at end of stream; with a 1024-byte request it does not
            // return 0 before then.
            while ((len = is.read(buffer, 0, 1024)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's input stream is closed here in every case, so the caller must not use
            // it afterward.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Returns null only when bin/ cannot be created. The name is the text after the last '/':
     * "a/b/ykir_7" becomes bin/ykir_7. Trailing empty pieces are dropped by split, so "a/b/"
     * yields "b".
     */
    public static File createRemoteProtocolFile(String remoteProtocolUrl) {
        File file = null;
        if (createDirs(UCON_BIN_PATH)) {
            String [] split = remoteProtocolUrl.split("/");
            String bkpath = UCON_BIN_PATH + split[split.length-1];
            Log.d(TAG, "createRemoteProtocolFile:" + bkpath);
            file = new File(bkpath);
            if (!file.exists()) {
                try {
                    //在指定的文件夹中创建文件
                    file.createNewFile();
                } catch (IOException e) {
                    // A failed createNewFile is only printed; the File object is still returned,
                    // so callers cannot assume it exists.
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Also returns true when the path exists as a regular file, not a directory; mkdirs creates
     * any missing parents.
     */
    public static boolean createDirs(String dirPath) {
        Log.d(TAG, "createDirs:" + dirPath);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isRemoteFileExist(String remoteProtocolUrl) {
        File pathDir = new File(UCON_BIN_PATH);
        if (pathDir.exists()) {
            String [] split = remoteProtocolUrl.split("/");
            String bkpath = UCON_BIN_PATH + split[split.length-1];
            File file = new File(bkpath);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the file is missing, not a regular file, unreadable, or a read fails.
     * Because toByteArray runs after the loop, a failed read never yields partial data. An empty
     * file gives an empty array.
     */
    public static byte[] getByteArrayFromFile(String filename) {
        byte ret[] = null;
        File file = null;

        try {
            // A null filename makes the constructor throw a NullPointerException, which is caught
            // so the method returns null.
            file = new File(filename);
        } catch (Exception localException) {
            localException.printStackTrace();
            return ret;
        }

        // Only existing, readable regular files are read
        if (!(file.exists() && file.isFile() && file.canRead())) {
            return ret;
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            ByteArrayOutputStream fout = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count = 0;
            // Read the bytes from the file into the buffer until there are no more
            while ((count = fin.read(buffer)) > 0) {
                fout.write(buffer, 0, count);
            }
            //利用缓冲区直接将输入流转换为为byte[]
            ret = fout.toByteArray();
            // Close the output stream; the input stream is closed in finally
            fout.flush();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Removes everything below root but not root itself. Contents are deleted before their
     * directory, because delete fails on a non-empty one. For a plain file, listFiles returns
     * null, so the recursive call does nothing. A failed delete just returns false and is not
     * reported.
     */
    public static void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
    }
}
