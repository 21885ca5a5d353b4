/*
 * File helpers over plain java.io: the name from a path, a JSON listing of a folder's files,
 * single-file delete, MIME type by extension, and emptying a folder recursively.
 */
package com.bribevik.bribevikBaoXiao.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileUtils {

    public static String getFileNameFromPath(String path) {
        return AppUtils.getFileNameFromUrl(path);
    }

    /**
     * 目录下文件的json数组：name, size, lastModified
     */
    public static String listFileInfos(String dirPath) {
        List<Map<String, Object>> infos = new ArrayList<>();
        // listFiles returns null when the path is missing or is not a directory, and the result is
        // then "[]".
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped. LinkedHashMap keeps the key order, e.g.
                // {"name":"a.pdf","size":16,"lastModified":...}.
                if (file.isFile()) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("name", file.getName());
                    info.put("size", file.length());
                    info.put("lastModified", file.lastModified());
                    infos.add(info);
                }
            }
        }
        return GsonUtils.toJson(infos);
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a missing path or a directory; neither is deleted here.
        return file.isFile() && file.delete();
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension.
        // "Report.PDF" yields "pdf".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }

    /**
     * 清空目录（含子目录），目录本身保留
     */
    public static void deleteFolderContents(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are deleted first, because File.delete fails on a directory that is not
                // empty.
                deleteFolderContents(file.getPath());
            }
            // The delete result is not checked; a file that cannot be removed stays, and the loop
            // goes on.
            file.delete();
        }
    }
}
