/*
 * Extracts a zip stream into a destination folder, writing each file entry and reporting
 * cumulative byte progress through ZipProgressCallback. Each entry's path is resolved canonically
 * and must lie under the destination, or extraction stops. An IOException is reported by passing
 * the string Exception to the callback, and the method returns false. True means every entry was
 * extracted.
 */
package net.ralrevo.gemecoinstall.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.ralrevo.gemecoinstall.ZipProgressCallback;

public class ZipUtils {

    private String TAG = "ZIP UTIL";

    public boolean unzipStream(InputStream source, String destination, long fileSize, ZipProgressCallback zipProgressCallback) {
        ZipInputStream zipIn = null;
        try  {
            zipIn = new ZipInputStream(source);
            StorageUtils.createDirectory(destination);
            // Entries must stay inside the destination directory
            String destinationPath = new File(destination).getCanonicalPath();
            ZipEntry entry;
            String name;
            int count = 0;
            while ((entry = zipIn.getNextEntry()) != null) {
                name = entry.getName();
                final String FOLDER_SEPARATOR = "/";
                File file = new File(destination + FOLDER_SEPARATOR + name);
                // A separator is appended before the prefix test, so a sibling such as /data/app2
                // does not pass for /data/app. An entry named ../x resolves above the destination
                // and throws.
                if (!file.getCanonicalPath().startsWith(destinationPath + File.separator)) {
                    throw new IOException("Zip entry outside of destination: " + name);
                }
                if(!entry.isDirectory()){
                    // Parent folders are created first, because an archive need not list a
                    // directory entry before its files.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        final byte data[] = new byte[1024];
                        int cnt = 0;
                        while ((cnt = zipIn.read(data)) != -1) {
                            output.write(data, 0, cnt);
                            // count accumulates across all entries, so progress covers the whole
                            // archive rather than one file.
                            count+=cnt;

                            int TOTAL_PROGRESS = 100;
                            // Example: 512,000 bytes written against a fileSize of 1,024,000 gives
                            // 50.0, reported as 50. The callback fires once for every chunk of up
                            // to 1024 bytes.
                            double percentage = ((double) count/(double)fileSize)*TOTAL_PROGRESS;
                            zipProgressCallback.onZipProgressUpdate((int)percentage);
                        }
                    }
                    zipIn.closeEntry();
                }else{
                    file.mkdirs();
                }
            }
            zipIn.close();
        } catch (IOException e){
            e.printStackTrace();
            // The String overload signals failure, separate from the int overload used for
            // progress.
            zipProgressCallback.onZipProgressUpdate("Exception");
            return false;
        } finally{
            if (zipIn != null){
                try {
                    zipIn.close();
                } catch(IOException e){
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                }
            }
        }
        return true;
    }
}
