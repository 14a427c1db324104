package com.adventnet.zoho.db.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZDBFileUtil {
    public static void copyFiles(Object obj, Object obj1) {
        throw new UnsupportedOperationException("ZDBFileUtil.copyFiles not written yet");
    }

    public static File createDirIfNotExists(String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.createDirIfNotExists not written yet");
    }

    public static File createNewFile(String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.createNewFile not written yet");
    }

    public static File createNewFile(String name, String name1) {
        throw new UnsupportedOperationException("ZDBFileUtil.createNewFile not written yet");
    }

    public static Object createPermanFile(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBFileUtil.createPermanFile not written yet");
    }

    public static File createTempFile(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBFileUtil.createTempFile not written yet");
    }

    public static boolean deleteDir(File file) {
        throw new UnsupportedOperationException("ZDBFileUtil.deleteDir not written yet");
    }

    public static void deleteFile(String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.deleteFile not written yet");
    }

    public static void deleteFileIgnoreErrors(File file) {
        throw new UnsupportedOperationException("ZDBFileUtil.deleteFileIgnoreErrors not written yet");
    }

    public static void deleteFileInScheduler(File file, int num) {
        throw new UnsupportedOperationException("ZDBFileUtil.deleteFileInScheduler not written yet");
    }

    public static void deletePermanentFileThread() {
        throw new UnsupportedOperationException("ZDBFileUtil.deletePermanentFileThread not written yet");
    }

    public static void deleteZippedFolder(File file) {
        throw new UnsupportedOperationException("ZDBFileUtil.deleteZippedFolder not written yet");
    }

    public static void exportZippedFolder(Object obj, File file) {
        throw new UnsupportedOperationException("ZDBFileUtil.exportZippedFolder not written yet");
    }

    public static void exportZippedFolderWithPassword(OutputStream outputStream, File file, String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.exportZippedFolderWithPassword not written yet");
    }

    public static String getFileAsString(String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.getFileAsString not written yet");
    }

    public static void getFileStream(String name, String name1, int num, ReadCSVFile readCSVFile, File file, String name5) {
        throw new UnsupportedOperationException("ZDBFileUtil.getFileStream not written yet");
    }

    public static String getInputStreamAsString(InputStream inputStream) {
        throw new UnsupportedOperationException("ZDBFileUtil.getInputStreamAsString not written yet");
    }

    public static String getStrFromInputStream(InputStream inputStream) {
        throw new UnsupportedOperationException("ZDBFileUtil.getStrFromInputStream not written yet");
    }

    public static String getUniqueNumber() {
        throw new UnsupportedOperationException("ZDBFileUtil.getUniqueNumber not written yet");
    }

    public static boolean isSameFile(String name, String name1) {
        throw new UnsupportedOperationException("ZDBFileUtil.isSameFile not written yet");
    }

    public static void mergeFiles(String name, String name1) {
        throw new UnsupportedOperationException("ZDBFileUtil.mergeFiles not written yet");
    }

    public static void modifyTextInIAMLangFile(String name, String name1) {
        throw new UnsupportedOperationException("ZDBFileUtil.modifyTextInIAMLangFile not written yet");
    }

    public static Properties readPropertiesFile(String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.readPropertiesFile not written yet");
    }

    public static Map<String,Object> readYamlFile(String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.readYamlFile not written yet");
    }

    public static void sendFile(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.sendFile not written yet");
    }

    public static void setSysConfInIAMYml(String name, String name1) {
        throw new UnsupportedOperationException("ZDBFileUtil.setSysConfInIAMYml not written yet");
    }

    public static void updateKeyValuePair(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBFileUtil.updateKeyValuePair not written yet");
    }

    public static void writeFile(File file, File file1) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeFile not written yet");
    }

    public static void writeFileFromReq(HttpServletRequest httpServletRequest, String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeFileFromReq not written yet");
    }

    public static void writeIntoIAMLangFileGroup(String name, String name1, String name2, String name3) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeIntoIAMLangFileGroup not written yet");
    }

    public static void writeIntoPropertyFile(String name, Properties properties) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeIntoPropertyFile not written yet");
    }

    public static void writeIntoPropertyFile(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeIntoPropertyFile not written yet");
    }

    public static void writeIntoYamlFile(Map<String,Object> map, String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeIntoYamlFile not written yet");
    }

    public static void writeStringAsFile(String name, String name1) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeStringAsFile not written yet");
    }

    public static void writeStringToTempFile(File file, String name) {
        throw new UnsupportedOperationException("ZDBFileUtil.writeStringToTempFile not written yet");
    }

    public static File zipTheFilesExistInDir(File file, String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBFileUtil.zipTheFilesExistInDir not written yet");
    }
}
