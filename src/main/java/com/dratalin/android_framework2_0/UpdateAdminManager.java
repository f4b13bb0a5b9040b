package com.dratalin.android_framework2_0;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hot update of the scripts root. The update server answers {"switch": bool, "version": int,
 * "url": zip} and the zip's entries replace the files under the root, whose installed version is
 * kept in its ".version" file. Requests go through java.net, so the JVM's proxy settings apply.
 */
class UpdateAdminManager {
    private final File root;
    private boolean hotUpdateSwitch = false;
    private String uriString = null;
    private int version = 0;

    UpdateAdminManager(String scriptsRoot) {
        root = new File(scriptsRoot);
    }

    /** Asks the update server whether scripts newer than the installed ones are out. */
    boolean checkWhetherUpdate(String url) {
        try {
            JSONObject answer = new JSONObject(new String(read(new URL(url).openStream()), "UTF-8"));
            hotUpdateSwitch = answer.optBoolean("switch");
            uriString = answer.optString("url");
            version = answer.optInt("version");
            return version > installedVersion();
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    boolean getHotUpdateSwitch() {
        return hotUpdateSwitch;
    }

    String getUriString() {
        return uriString;
    }

    /** Downloads the zip and installs its files into the scripts root; false on any failure. */
    boolean downloadUpdateZip(String uri) {
        try {
            byte[] zip = read(new URL(uri).openStream());
            ZipInputStream entries = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                File file = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    write(file, read(entries));
                }
            }
            write(new File(root, ".version"), String.valueOf(version).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private int installedVersion() {
        try {
            return Integer.parseInt(new String(read(new FileInputStream(new File(root, ".version"))), "UTF-8").trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /** Reads the stream to its end; closes it unless it is a zip stream, whose entries go on. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        if (!(in instanceof ZipInputStream)) {
            in.close();
        }
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
