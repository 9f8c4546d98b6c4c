/*
 * Provides static helpers for deleting, reading, writing and copying files, plus a bitmap scaler,
 * a numbered image path builder and a base64 decoder that appends paths to Constants.MatchData.
 * Most methods catch and print exceptions and fall back to an empty string, null or false.
 * readFileBytes instead rethrows any failure unchecked through rethrowUnchecked, and
 * readFileAsString turns that back into "". The downloader uses deleteFile to drop temporary
 * models and clearSubdirectories to prune old model folders.
 */
package com.belralor.com;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import org.apache.commons.codec.binary.Base64;
import com.google.android.gms.common.util.Base64Utils;
import com.fenmevia.appit.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * All file related Utilities
 */

public abstract class FileUtils {
	//clear all files in a directory
	/**
	 * Clear all files in a directory.
	 *
	 * @param dir directory to clear
	 */
	public static void clearDirectory(String dir) {
		// Deletes only direct entries; a non-empty subdirectory fails File.delete silently and
		// stays.
		File directory = new File(dir);
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}
	
	public static void createDirectory(String path) {
		File directory = new File(path);
		if(!directory.exists()){
		    // mkdirs also creates missing parent directories; its result is ignored.
		    directory.mkdirs();
		}
	}
	
	/**
	 * Returns false if the path does not exist or if any nested entry could not be removed.
	 */
	public static boolean deleteFile(String filePath) {
		return deleteRecursively(new File(filePath));
	}
	/**
	 * Not recursive, and it swallows errors, so a non-empty directory is simply left in place.
	 */
	public static void deletePath(String filePath) {
		deleteIfExists(new File(filePath));
	}

	public static String readTextFile(String filePath) {
		StringBuilder text = new StringBuilder();
		InputStream inputStream=null;
		BufferedReader br = null;
		try {
			File f = new File(filePath);
			inputStream = new FileInputStream(f);
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			 
			// readLine strips line terminators and lines are joined without separators, so a file
			// holding "a\nb" yields "ab".
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text.toString();
	}
	
	/**
	 * The array is sized from file.length() cast to int. The loop keeps reading until the array is
	 * full or the stream ends, so a 10000-byte file may arrive in several reads.
	 */
	public static byte[] readFileBytes(File file) {
		try {
			InputStream inputStream = new FileInputStream(file);
		    byte[] data = new byte[(int) file.length()];
		    
		    int offset = 0;
		    int readLen = 0;
		    int remainingLen = data.length;
		 
		    while ((offset < data.length) && ((readLen=inputStream.read(data, offset, remainingLen)) >= 0)) {
		        offset += readLen;
		        remainingLen -= readLen;
		    }
		 
		    // ensure complete read
		    if (offset < data.length) {
		        throw new IOException("Could not completely read file "+file.getName());
		    }
		    inputStream.close();
		    return data;
		}
		catch(Throwable e) {
			// rethrowUnchecked throws the original throwable itself; the throw keyword only marks
			// this path as ending.
			throw rethrowUnchecked(e);
		}
	}
	public static String fileToBase64(File file) throws IOException {
		return Base64.encodeBase64String(readFileBytes(file));
	}

	/**
	 * Returns null when the file cannot be opened or read; the bytes come from one read call sized
	 * to the file length.
	 */
	public static String fileToBase64Text(File file) {
		try {
			FileInputStream fs = new FileInputStream(file);
			try {
				byte[] filebytes = new byte[(int) file.length()];
				fs.read(filebytes);
				return new String(Base64Utils.encode(filebytes));
			} finally {
				fs.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void writeTextFile(String filePath, String text) {
		// Empty text returns without creating or truncating the file.
		if(text.isEmpty()) return;
		PrintWriter writer;
		try {
			// PrintWriter(String) creates or truncates the file and writes in the platform default
			// charset.
			writer = new PrintWriter(filePath);
			writer.print(text);

			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes children depth-first and stops at the first one that cannot be removed, returning
	 * false and leaving the rest in place.
	 */
	public static boolean deleteRecursively(File f) {
		if(f.isDirectory()) {
			String files[] = f.list();
			for(int i=0; i<files.length; i++) {
				File f1 = new File(f, files[i]);
				if(!deleteRecursively(f1))
					return false;
			}
		}
		return f.delete();
	}
	
	public static void deleteIfExists(File file) {
		try {
			if(file.exists())
				file.delete();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Copies every file of an asset folder into a target directory.
	 *
	 * @param fromPath the asset folder
	 * @param toPath the target directory
	 * @param context the context
	 */
	public static void copyAssets(String fromPath, String toPath, Context context) {
	    AssetManager assetManager =context.getResources().getAssets();
	    try {
	    	String[] assetNames = assetManager.list(fromPath);
    		// Each asset is copied on its own, so one failure is logged and the loop moves on;
    		// existing target files are overwritten.
    		for (int i = 0; i < assetNames.length; i++) {
    		    InputStream in = null;
    		    OutputStream out = null;
    			try {
    		        in = assetManager.open(fromPath + File.separator + assetNames[i]);
    		        out = new FileOutputStream(toPath + File.separator+ assetNames[i]);
    		        copyStream(in, out);
    		    } catch(Exception e) {
    		    	Log.e("copy clipart ERROR", e.toString());
    		        e.printStackTrace();
    		    }
    		    finally{
    		    	if(in!=null) {
    		    		try {
    						in.close();
    					} catch (IOException e) {
    					}
    		    	}
    		    	if(out!=null) {
    		    		try {
    						out.close();
    					} catch (IOException e) {
    					}
    		    	}
    		    }
    		}
	    } catch (IOException e1) {
	        e1.printStackTrace();
	    }      
	}

	public static boolean fileExists(String filePath) {
		try {
			// A blank path returns false without touching the file system.
			if (StringHelper.isBlank(filePath)) {
				return false;
			}
			return new File(filePath).exists();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	public static String readFileAsString(File file) {
		try {
			byte[] data = readFileBytes(file);
			// Bytes are decoded with the platform default charset; any read failure yields "".
			return new String(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

    public static Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own factor: a 200x100 bitmap with newWidth 100 and newHeight 100
        // scales by 0.5 and 1.0. Height comes before width in the parameters.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

	public static String buildImagePath(int position, String folderName, String prefix, String suffix,String fileExtn) {
		File filePath = new File(Constants.IDVALIDATION_IDMISSION_BASE_PATH+"/"+folderName +"/");
		filePath.mkdirs();

		// With position 7, prefix "img", suffix "f" and ".jpg", the name becomes "img_007_f.jpg";
		// an empty prefix and suffix give "007.jpg". Positions above 999 are not cut, so 1234
		// stays "1234".
		if (!suffix.isEmpty()) {
			suffix = "_"+suffix;
		}
		if (!prefix.isEmpty()) {
			prefix = prefix + "_";
		}

		prefix = prefix + String.format("%03d", position);
		return filePath.getAbsolutePath()+"/" + prefix + suffix + fileExtn;
	}

	public static byte[] readStreamBytes(InputStream in)throws IOException
	{
		byte bytes[];
		// The array is sized by available() and filled with a single read call before the stream
		// is closed.
		bytes = new byte[in.available()];
		in.read(bytes);
		in.close();
		return bytes;
	}

	public static void writeDecodedFile(String base64Data, String fileName, String fileExtn) {
		String pathString = Constants.FINGERPRINT_PATH + fileName + "."
				+ fileExtn;
		FileOutputStream fileOutputStream = null;
		byte[] decodedData = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
		try {
			fileOutputStream = new FileOutputStream(pathString);
			fileOutputStream.write(decodedData);
			// For ".dat" files only the first path is appended, while MatchData still has no
			// ".dat"; other extensions are wrapped as "APPIT" + path + "APPIT".
			if (fileExtn.contains("dat")) {
				if (!Constants.MatchData.contains(".dat")) {
					Constants.MatchData = Constants.MatchData + pathString;
				}
			} else {
				Constants.MatchData = Constants.MatchData + "APPIT" + pathString + "APPIT";
			}
		} catch (Exception ae) {
			ae.printStackTrace();
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Keeps the subdirectory whose name matches folderName, ignoring case, and deletes all other
	 * subdirectories; plain files at the top level stay. A missing base directory makes listFiles
	 * return null, and the resulting exception is caught and printed.
	 */
	public static void clearSubdirectories(String encryptedModelPath, String folderName) {
		try {
			if (StringHelper.isBlank(encryptedModelPath) || StringHelper.isBlank(folderName)) {
				return;
			}
			File basePath = new File(encryptedModelPath);
			File[] files = basePath.listFiles();
			for (File file : files) {
				if (file.exists() && file.isDirectory() && !(file.getName().equalsIgnoreCase(folderName))) {
					deleteRecursively(file);
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The generic cast is erased at run time, so the original throwable, checked or not,
		// propagates unchanged while callers see only a RuntimeException return type.
		throw (T) thrown;
	}
}
