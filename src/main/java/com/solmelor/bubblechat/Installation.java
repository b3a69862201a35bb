/*
 * Gives the installation a stable random identifier. On the first call in a process, a UUID string
 * is written to a file in the app's files directory if the file is absent, then read back and
 * cached in a static field. The method is synchronized, so concurrent first calls do not create
 * two files. Any failure is rethrown as a RuntimeException.
 */
package com.solmelor.bubblechat;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class Installation {
	
	private static final String INSTALLATION_ID_FILE = "installation_id";
	private static final String READ_ONLY = "r";
	private static String sId = null;
	
	public synchronized static String id(Context context){
		if ( sId == null ) {
			File installationId = new File(context.getFilesDir(), INSTALLATION_ID_FILE);
			try {
				if ( !installationId.exists() ) {
					Installation.writeInstallationIdFile(installationId);
				}
				sId = Installation.readInstallationIdFile(installationId);
			} catch ( Exception e ) {
				throw new RuntimeException(e);
			}
		}
		
		return sId;
	}
	
	private static String readInstallationIdFile(File installationId) throws IOException {
		RandomAccessFile ramFile = new RandomAccessFile(installationId, READ_ONLY);
		// The whole file is taken as the id, so reading it needs its length to fit in an int; a
		// UUID string is 36 characters.
		byte[] bytes = new byte[(int) ramFile.length()];
		ramFile.readFully(bytes);
		ramFile.close();
		return new String(bytes);
	}
	
	private static void writeInstallationIdFile(File installationId) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(installationId);
		String id = UUID.randomUUID().toString();
		outputStream.write(id.getBytes());
		outputStream.close();
	}
}
