/*
 * Routes the Singular SDK's file operations through SafeDK and logs each call with SDK_NAME as a
 * prefix. Every method except printWriterCtor first asks FilesBridge.isFilesEnabled about
 * "net.singular.sdk" and performs the java.io or Context operation only when it answers true.
 * Otherwise it returns a neutral result, false or an empty string, and the two methods that open
 * files throw FileNotFoundException instead.
 */
package com.safedk.android.internal.partials;

import android.content.Context;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

/**
 * Wraps file operations of the Singular SDK.
 * 
 * <p>
 * Each call is logged and only carried out while SafeDK allows file access
 * for the Singular SDK.
 */
public class SingularFilesBridge {
	/**
	 * Prefix of every log line written here, marking these calls as Singular file operations.
	 */
	private static final String SDK_NAME = "SingularFiles";

	public static boolean fileDelete(File targetInstance) {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->fileDelete(Ljava/io/File;)Z");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			// A denied delete reports false, the same value File.delete gives when deletion fails.
			return targetInstance.delete();
		}
		return false;
	}

	public static boolean fileExists(File targetInstance) {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->fileExists(Ljava/io/File;)Z");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			return targetInstance.exists();
		}
		return false;
	}

	public static String fileGetName(File targetInstance) {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->fileGetName(Ljava/io/File;)Ljava/lang/String;");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			return targetInstance.getName();
		}
		// A denied lookup returns a new empty string rather than null, so the result can still be
		// used as a name.
		return new String();
	}

	public static String fileGetPath(File targetInstance) {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->fileGetPath(Ljava/io/File;)Ljava/lang/String;");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			return targetInstance.getPath();
		}
		return new String();
	}
	
	public static boolean fileRenameTo(File targetInstance, File newPath) {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->fileRenameTo(Ljava/io/File;Ljava/io/File;)Z");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			return targetInstance.renameTo(newPath);
		}
		return false;
	}
	
	/**
	 * Not gated: it only wraps a stream obtained elsewhere, so any file access depends on how that
	 * stream was opened.
	 */
	public static PrintWriter printWriterCtor(OutputStream out) {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->printWriterCtor(Ljava/io/OutputStream;)Ljava/io/PrintWriter;");

		return new PrintWriter(out);
	}
	
	public static FileOutputStream contextOpenFileOutput(Context targetInstance, String name, int mode) throws FileNotFoundException {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->contextOpenFileOutput(Landroid/content/Context;Ljava/lang/String;I)Ljava/io/FileOutputStream;");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			return targetInstance.openFileOutput(name, mode);
		}
		else {
			// Denial throws FileNotFoundException without a message, the checked type
			// openFileOutput itself declares, so the caller's existing handling covers it.
			throw new FileNotFoundException();
		}
	}
	
	public static RandomAccessFile randomAccessFileCtor(File file, String mode) throws FileNotFoundException {
		Logger.d(SDK_NAME + "|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SingularFilesBridge;->randomAccessFileCtor(Ljava/io/File;Ljava/lang/String;)Ljava/io/RandomAccessFile;");

		if (FilesBridge.isFilesEnabled("net.singular.sdk")) {
			return new RandomAccessFile(file, mode);
		}
		else {
			// Same denial as contextOpenFileOutput, matching the exception the RandomAccessFile
			// constructor declares when a file cannot be opened.
			throw new FileNotFoundException();		
		}
	}
}
