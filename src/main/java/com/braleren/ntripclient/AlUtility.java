/*
 * Static helpers that read and write files in named subfolders under the app's first external
 * media directory. Each public method takes a Context, gets the root from GettAppRootPath and
 * appends the subfolder string from GetSpecFolder; java.io.File collapses the doubled separator
 * this produces. Writes make the folder first, while listing and length queries do not. Folders
 * are only created by MakeDirectory, SaveFileChunk and SaveFileStream, so GetDirFileList returns
 * false for a folder none of them has made yet.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AlUtility {
    /**
     * Output holder for GetDirFileList, which fills both fields. It is an inner (non-static)
     * class, so creating one needs an enclosing AlUtility instance.
     */
    public class AlQryFileList {
        String   path;
        String[] list;
    }

    /**
     * Subfolders under the app root; PolarisGNSS maps to the root itself.
     */
    public enum SpecFolder
    {
        CorrectionData,
        Logs,
        NtripClient,
        Stakeout,
        POI,
        PolarisGNSS, // Main folder that has all subfolders
    }

    /**
     * Each enum constant returns inside the switch, so the trailing "/" is reached by none of
     * them.
     */
    private static String GetSpecFolder(SpecFolder at) {
        switch (at) {
            case CorrectionData: return "/CorrectionData";
            case Logs:           return "/Logs";
            case NtripClient:    return "/NtripClient";
            case Stakeout:       return "/Stakeout";
            case POI:            return "/POI";
            case PolarisGNSS:    return ""; // Main folder that has all subfolders
        }
        return "/";
    }

    private static String GettAppRootPath(Context context) { /* Get the app root path */
        // Uses the first external media directory; the array is not checked to be non-empty.
        return context.getExternalMediaDirs()[0].getAbsolutePath();
    }

    /**
     * Returns false when the folder cannot be read or an exception occurs, and true otherwise.
     */
    private static boolean GetDirFileList(String path, SpecFolder at, AlQryFileList fList) {
        try {
            String pathSpec = path + "/" + GetSpecFolder(at);
            File file = new File(pathSpec);

            // Set before the readability check so the caller sees the resolved path even when
            // false is returned.
            fList.path = file.getPath();
            if (!file.canRead()) { return false; }

            ArrayList<String> fileList = new ArrayList<>();

            // get array of files and directories contained in specified directory
            String[] files = file.list();
            // File.list returns null when the path is not a directory, and this method still
            // returns true in that case.
            fList.list = files;

        } catch (Exception e) {
            Log.d("GetDirFileList", e.getMessage());
            return false;
        }

        return true;
    }

    public static boolean GetDirFileList(Context context, SpecFolder at, AlQryFileList fList) {
        return GetDirFileList(GettAppRootPath(context), at, fList);
    }

    /**
     * Only an exception yields false; the boolean from mkdirs is ignored, so true is returned
     * whether the folder was created, already existed or could not be made.
     */
    public static boolean MakeDirectory(Context context, SpecFolder at) {
        try {
            String path = GettAppRootPath(context) + "/" + GetSpecFolder(at);
            File file = new File(path);
            file.mkdirs();
        } catch (Exception e) {
            Log.d("MakeDirectory", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Resolves the path only; the file and folder are not created or checked.
     */
    public static File GetSpecFile(Context context, SpecFolder at, String aStrFileName) {
        String path = GettAppRootPath(context) + "/" + GetSpecFolder(at);
        return new File(path, aStrFileName);
    }

        /**
         * Writes the first chunk_len bytes of chunk; bAppend true adds them to the end of an
         * existing file, false replaces its contents. The folder is created first, so a write to a
         * new subfolder needs no prior MakeDirectory call.
         */
        private static boolean SaveFileChunk(String path, SpecFolder at, String aStrFileName, boolean bAppend,
                            byte[] chunk, int chunk_len) {
        try {
            String pathSpec = path + "/" + GetSpecFolder(at);
            File file = new File(pathSpec);
            file.mkdirs();

            File specFile = new File(file, aStrFileName);
            // try-with-resources closes the stream even if write or flush throws.
            try (FileOutputStream fos = new FileOutputStream(specFile, bAppend)) {
                fos.write(chunk, 0, chunk_len);
                fos.flush();
            }

        } catch (Exception e) {
            Log.d("SaveFileChunk", e.getMessage());
            return false;
        }

        return true;
    }

    public static boolean SaveFileChunk(Context context, SpecFolder at, String aStrFileName, boolean bAppend,
                        byte[] chunk, int chunk_len) {
        return SaveFileChunk(GettAppRootPath(context), at, aStrFileName, bAppend, chunk, chunk_len);
    }

    /**
     * The result has the form prefix + yyyy-MM-dd-HH_mm_ss + ext with a 24-hour clock. For
     * example, prefix "log_" and ext ".txt" give "log_" followed by the time stamp and then
     * ".txt".
     */
    public static String GetDateTimeFileName(String prefix, String ext) {
        SimpleDateFormat sDTFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
        // TimeZone.getTimeZone falls back to GMT for IDs it does not recognise, so the stamp is
        // GMT either way.
        sDTFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return prefix + sDTFormat.format(new Date()) + ext;
    }

    /**
     * Copies the stream into the file, replacing any earlier contents, and always closes finput,
     * so the caller gives up ownership of it.
     */
    public static void SaveFileStream(Context context, SpecFolder at, String aStrFileName, InputStream finput) throws IOException {
        try {
            RandomAccessFile out = null;
            try {
                String storagePath = GettAppRootPath(context) + "/" + GetSpecFolder(at);
                File storageDir = new File(storagePath);
                storageDir.mkdirs();

                File image = new File(storageDir, aStrFileName);

                image.createNewFile();
                out = new RandomAccessFile(image, "rw");
                // Truncates an existing file so no bytes from a longer earlier version remain
                // after the copy.
                out.setLength(0);

                // Copies in 1024-byte blocks until read returns -1; each write uses read as the
                // byte count, so a short final block is not padded.
                byte[] buffer = new byte[1024];
                int read;

                while (true) {
                    read = finput.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    out.write(buffer, 0, read);
                }

            } catch (IOException e) {
                // Copy errors are logged and passed on, so the caller knows the file may be
                // partial.
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (finput != null) {
                        finput.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Final close of the input stream, failures ignored
            try {
                finput.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * File.length returns 0 for a missing file, so a missing file and an empty file give the same
     * result.
     */
    public static long GetFileLength (Context context, SpecFolder at, String aStrFileName){
        String storagePath = GettAppRootPath(context) + "/" + GetSpecFolder(at);
        File storageDir = new File(storagePath);
        File image = new File(storageDir, aStrFileName);

        return image.length();
    }
}
