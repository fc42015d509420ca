package ru.norrivik.engine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Данный класс позволяет получить абсолютное имя извлеченного файла. Работает
 * с pack файлами, выполняет извлечение при необходимости. Разархивированный
 * файл помешается в папку, указанную в EngineActivity.getTmpFolder().
 */
class ExtractedFilesManager {
    /**
     * The instance is built when the class loads, so the pack scan runs on first use and
     * EngineActivity.getDataFolder() must already be valid.
     */
    private static final ExtractedFilesManager instance = new ExtractedFilesManager();

    public static ExtractedFilesManager getInstance() { return instance; }

    // Используемый размер буфера
    private static final int BUFFER_SIZE = 8096;

    // Имя файла -> pack файл, в котором он содержится
    private static Map<String, ZipFile> mFiles;

    /**
     * Конструктор, выполняет чтение информации о содержимом pack файлов
     */
    private ExtractedFilesManager() {
        try {
            mFiles = new HashMap<String, ZipFile>();

            // The folder is joined to pack names with no separator added, so it must end with one.
            String data = EngineActivity.getDataFolder();
            File dataFolder = new File(data);
            String[] packs = dataFolder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".pack");
                }
            });

            // list() returns null when the folder is missing or unreadable. The map then stays
            // empty, and getFile finds only files already extracted.
            if (packs != null) {
                for (int i = 0; i < packs.length; i++) {
                    try {
                        String packName = packs[i];
                        String packFullFileName = data + packName;
                        // Each pack stays open, and one ZipFile is shared by all its entries for
                        // later reads.
                        ZipFile zf = new ZipFile(packFullFileName);
                        Enumeration<? extends ZipEntry> e = zf.entries();
                        while (e.hasMoreElements()) {
                            ZipEntry entry = e.nextElement();
                            if (!entry.isDirectory()) {
                                String entryName = entry.getName();
                                // If two packs hold the same entry name, the pack listed later
                                // wins.
                                mFiles.put(entryName, zf);
                            }
                        }
                    } catch (IOException e) {
                        Log.e("java",e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("java",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Получение информации о извлеченном файле, если файл не существует, он
     * будет извлечен. Если файлы не содержится в pack файлов, будет возвращенно
     * null.
     * @param fileName - имя файла для которого требуется получить извлеченное
     * имя.
     * @return - возвращает абсолютное имя извлеченного файла или null.
     */
    public String getFile(String fileName) {
        try {
            // Callers pass the name in the data folder. The packs hold it without that folder.
            fileName = fileName.substring(EngineActivity.getDataFolder().length());
            String destination = EngineActivity.getTmpFolder() + fileName;
            File file = new File(destination);
            // An existing file is returned as is, with no check against the pack. Delete it to
            // force extraction again.
            if (file.exists())
                return destination;
            // The key is the full entry name as stored in the archive, including any folders.
            if (mFiles.containsKey(fileName)) {
                ZipFile zf = mFiles.get(fileName);
                ZipEntry entry = zf.getEntry(fileName);
                InputStream input = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[BUFFER_SIZE];

                String parentPath = file.getParent();
                // Entry names may include subfolders, so the parent path is created first.
                new File(parentPath).mkdirs();

                // Data goes to "<name>.tmp" and is renamed only once complete, so a failed
                // extraction never stands under the name tested above.
                File part = new File(destination + ".tmp");
                part.createNewFile();

                // false truncates any existing content.
                FileOutputStream fos = new FileOutputStream(part, false);
                BufferedOutputStream out = new BufferedOutputStream(fos, BUFFER_SIZE);

                int count;
                while ((count = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.flush();

                out.close();
                fos.close();
                input.close();
                part.renameTo(file);
                return destination;
            }

        }
        catch (FileNotFoundException e)
        {
            Log.e("java",e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e("java",e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.e("java",e.getMessage());
            e.printStackTrace();
        }
        // Returns null when no pack holds the name or when any step fails.
        return null;
    }
}
