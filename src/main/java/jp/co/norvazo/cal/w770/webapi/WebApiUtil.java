/*
 * Static helpers for the web tasks. They read a small text file over HTTPS as one string, stream a
 * URL into a local file, extract a zip into the app's files directory, and read the app's version
 * name. Each method catches its own exceptions and signals failure through its return value (an
 * empty string, false) or only by logging. Callers therefore never receive exceptions, and
 * closeQuietly handles stream cleanup.
 */
package jp.co.norvazo.cal.w770.webapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import jp.co.norvazo.cal.w770.util.Logger;

public class WebApiUtil {

    /** ストレージのURL (システムプロパティ w770.storage.url で変更可) */
    public static final String STORAGE_URL = System.getProperty("w770.storage.url", "https://storage.example/w770lightdata/00000000-0000-0000-0000-000000000000");

    /**
     * Returns the versionName from this package's own PackageInfo, or an empty string if the
     * package lookup throws NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        String version = "";

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo  = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

       return  version;
    }

    /** 解凍処理 */
    public static void uncompress(Context context, String target) {
        Logger.d("++++[W770]WTDBzip uncompress:start");

            FileInputStream fis = null;
            ZipInputStream zis = null;
            BufferedOutputStream bos = null;
            try {
                // InputStreamの作成
                fis = new FileInputStream(target);
                // ZipInputStreamの作成
                zis = new ZipInputStream(fis);
                // ZipEntryの取得
                ZipEntry entry;
                while((entry = zis.getNextEntry())  != null){
                    // 通常のファイルを出力
                    File savefile = new File(entry.getName());
                    bos =
                            new BufferedOutputStream(
                            new FileOutputStream( context.getFilesDir() + "/" + savefile.getName()));

                    Logger.d("++++[W770]WTDBzip uncompress:input " + savefile.getName());
                    int size;
                    byte[] buffer = new byte[8 * 1024];

                    // read on a ZipInputStream returns -1 at the end of the current entry, not of
                    // the whole archive, so each pass of this loop copies exactly one entry.
                    while ((size = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                    zis.closeEntry();
                    bos.close();
                    // bos is cleared so that the finally block only closes a stream left open by
                    // an exception part-way through an entry.
                    bos = null;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Streams are closed in reverse order of opening. Closing zis also closes fis, and
                // closing fis again does nothing.
                closeQuietly(bos);
                closeQuietly(zis);
                closeQuietly(fis);
            }
        }

    /** 指定したURLからバージョンデータを取得 */
    public static String getVersion(String urlString) {
        StringBuilder sb = new StringBuilder();

        HttpsURLConnection con = null;

        try {
            URL url = new URL(urlString);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = "";
            while (true) {
                try {
                    line = br.readLine();
                    if (line != null) {
                        sb.append(line);
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error discards any partial text, so callers never compare against a
                    // truncated version.
                    sb.setLength(0);
                    break;
                }
            }
            br.close();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            try {
                if (con != null) {
                    // The connection is released on every path, success or failure.
                    con.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /** 指定したURLからデータを取得しファイルに保存 */
    public static boolean downloadFile(String urlString, String dstFilePath) {

        boolean result = false;

        HttpURLConnection con = null;
        InputStream inputStream = null;
        FileOutputStream fileOut = null;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.connect();

            //通信状態を確認
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = con.getInputStream();
                DataInputStream dataInput = new DataInputStream(inputStream);
                fileOut = new FileOutputStream(dstFilePath);
                DataOutputStream dataOut = new DataOutputStream(fileOut);

                //ダウンロード
                int count = 0;
                byte[] buf = new byte[8 * 1024];
                while ((count = dataInput.read(buf)) != -1) {
                    dataOut.write(buf, 0, count);
                }

                //開放
                dataInput.close();
                fileOut.close();
                dataInput.close();
                inputStream.close();
                // result is set only after the output closed without error, so the finally block
                // can tell a complete file from a partial one.
                result = true;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            closeQuietly(fileOut);
            closeQuietly(inputStream);
            // fileOut is non-null only once the destination was opened. A partial or empty file is
            // therefore deleted on failure, while a path that was never opened is left alone.
            if (fileOut != null && !result) {
                new File(dstFilePath).delete();
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return result;
    }

    /**
     * Closes c if it is non-null and logs an IOException rather than throwing it, so cleanup in a
     * finally block cannot replace the earlier outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
