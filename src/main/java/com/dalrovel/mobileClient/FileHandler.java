/*
 * Chooses a storage root for the game's resource pack and copies packaged assets into it.
 * setAssetManager must run first. It stores the AssetManager that each copy helper checks for, and
 * it probes external-storage locations for an existing mobilepack/data directory, creating one
 * when none is found and leaving the result in RESOURCE_PATH. The other helpers build paths under
 * RESOURCE_PATH, create directories, delete trees and copy asset files.
 */
package com.dalrovel.mobileClient;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHandler
{
	public static final String ASSETS_PATH = "mobilepack";
	public static final String SAVEDATA_FILE = ".savedata";
	public static final String GOOGLEBREAK_DIR = "googlebreak";
	public static final String PACK_VERSION = "PackVersion";
	public static final String GAME_VERSION_FILE = "gameversion.md5";
	public static final String GAMEDATAFILELIST_FILE = "gamedatafilelist.md5";
	
	public static AssetManager assetManager = null;
	/**
	 * Defaults used until setAssetManager replaces both paths.
	 */
	public static String EXTRESOURCE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrovel/";
	public static String RESOURCE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrovel/";
	public static String LOGIN_SDK_USERID = "";
	
	public static void setAssetManager(Activity ac)
	{
		assetManager = ac.getAssets();
		// 設定外部資源路徑（OBB）
		EXTRESOURCE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/obb/" 
				+ ac.getPackageName()
				+ "/";

		// Candidates are tried in order: Downloads, the SECONDARY_STORAGE root and its
		// Android/data/<package> folder, then the same two under EXTERNAL_STORAGE; the first that
		// holds mobilepack/data wins.
		File dl_path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ); 
		RESOURCE_PATH = dl_path.toString() + "/";
		String path_data = RESOURCE_PATH + ASSETS_PATH + "/data/";
		File file = new File( path_data );
		if( file.exists() )
			Log.i("sd path", path_data + " is found!");
		else{
			// System.getenv returns null for an unset variable, and concatenation turns that into
			// the text null, so such a candidate just fails the exists check.
			RESOURCE_PATH = System.getenv("SECONDARY_STORAGE") + "/";
			path_data = RESOURCE_PATH + ASSETS_PATH + "/data/";
			file = new File( path_data );
			if( file.exists() )
				Log.i("sd path", path_data + " is found!");
			else{
				RESOURCE_PATH = System.getenv("SECONDARY_STORAGE") + "/Android/data/" + ac.getPackageName() + "/";
				path_data = RESOURCE_PATH + ASSETS_PATH + "/data/";
				file = new File( path_data );
				if( file.exists() )
					Log.i("sd path", path_data + " is found!");
				else{
					RESOURCE_PATH = System.getenv("EXTERNAL_STORAGE") + "/";
					path_data = RESOURCE_PATH + ASSETS_PATH + "/data/";
					file = new File( path_data );
					if( file.exists() )
						Log.i("sd path", path_data + " is found!");
					else{
						RESOURCE_PATH = System.getenv("EXTERNAL_STORAGE") + "/Android/data/" + ac.getPackageName() + "/";
						path_data = RESOURCE_PATH + ASSETS_PATH + "/data/";
						file = new File( path_data );
						if( file.exists() )
							Log.i("sd path", path_data + " is found!");
						else{
							// The code tries to build the tree on secondary storage, one level per
							// mkdir, only if SECONDARY_STORAGE/Android/data exists.
							RESOURCE_PATH = System.getenv("SECONDARY_STORAGE") + "/Android/data/";
							file = new File( RESOURCE_PATH );
							if(file.exists())
							{
								RESOURCE_PATH = System.getenv("SECONDARY_STORAGE") + "/Android/data/" + ac.getPackageName() + "/";
								file = new File( System.getenv("SECONDARY_STORAGE") + "/Android/data/" + ac.getPackageName() );
								boolean created = false;
								if( !file.exists() )
									created = file.mkdir();

								path_data = RESOURCE_PATH + ASSETS_PATH;
								file = new File( path_data );
								if( !file.exists() )
									created = file.mkdir();
			
								path_data = RESOURCE_PATH + ASSETS_PATH + "/data";
								file = new File( path_data );
								if( !file.exists() )
									created = file.mkdir();
			
								// created holds only the last mkdir result. Since the check above
								// found no data directory at this path, it ends up as the outcome
								// of creating that directory. When it is false, control falls
								// through and RESOURCE_PATH is replaced with a path under primary
								// external storage.
								if(created)
								{
									Log.i("sd path", path_data + " is created!");
									return;
								}
							}
							// 建立失敗時改用內部儲存空間
							RESOURCE_PATH = Environment.getExternalStorageDirectory() + "/Android/data/" + ac.getPackageName() + "/";
							file = new File( Environment.getExternalStorageDirectory() + "/Android/data/" + ac.getPackageName() );
							if( !file.exists() )
								file.mkdir();
		
							path_data = RESOURCE_PATH + ASSETS_PATH;
							file = new File( path_data );
							if( !file.exists() )
								file.mkdir();
		
							path_data = RESOURCE_PATH + ASSETS_PATH + "/data";
							file = new File( path_data );
							if( !file.exists() )
								file.mkdir();
		
							Log.i("sd path", path_data + " is created!");								
						}
					}
				}
			}
		}
	}
	
	static public String GetRecordFilePath()
	{
		String kPath = RESOURCE_PATH + ASSETS_PATH + "/record/";
		File kRecorderDir = new File(kPath);
		if( !kRecorderDir.exists() )
		{
			// mkdirs also creates missing parents such as mobilepack. The path is returned with
			// its trailing slash whether or not creation succeeded.
			kRecorderDir.mkdirs();
		}
		return kPath;
	}
	
	public static void checkGoogleBreakDir()
	{
		String kGoogleBreakPath = RESOURCE_PATH + ASSETS_PATH + "/" + GOOGLEBREAK_DIR;
		File kGoogleBreakDir = new File(kGoogleBreakPath);
		if( !kGoogleBreakDir.exists() )
		{
			kGoogleBreakDir.mkdirs();
		}
	}
	
	public static boolean deleteDir(File path)
	{
		// A missing path skips the loop and returns the result of delete, which is false.
		if(path.exists())
        {
            File[] files = path.listFiles();
            // listFiles returns null for a non-directory or on an I/O error; the path is then
            // deleted as it is, which fails for a directory that could not be emptied.
            if(files == null)
            {
                return path.delete();
            }
            for(int i = 0; i < files.length; i++)
            {
                if(files[i].isDirectory())
                {
                    // Recurses depth-first, ignoring the results of child deletes, so the final
                    // delete reports whether this directory actually became empty.
                    deleteDir( files[i] );
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
	}
	
	public static boolean copyAssets() throws Exception
	{
		String pkgpath = RESOURCE_PATH + "mobilepack/data/";
		File dir = new File(pkgpath);
		if( dir.exists() && dir.isDirectory() )
		{
			Log.i("sd path", pkgpath + " has exist!");
			// Copies one asset, and only when the pack directory already exists; the method
			// returns false on both paths.
			copyFileToSDCard("bgm099.ogg", "m7pack/data/bgm/", pkgpath + "bgm/");
		}else{
			Log.i("sd path", pkgpath + " hasn't exist!");
		}
		
		return false;
	}
	
	public static void copyFileOrDir(String path)
	{
		if(assetManager == null)
		{
			Log.i("FileHandler", "setAssetManager() first!");
			return;
		}
		
	    String assets[] = null;
	    try {
	        assets = assetManager.list(path);
	        // list returns an empty array for a plain file, so that path is copied as a file. An
	        // empty asset directory takes the same branch, and opening it then fails and is
	        // logged.
	        if (assets.length == 0) {
	            copyFileToSDCard(path);
	        } else {
	        	// Example: copyFileOrDir with mobilepack, which holds data, creates
	        	// RESOURCE_PATH/mobilepack and recurses into mobilepack/data, so each directory
	        	// exists before its files are written.
	        	String fullPath = RESOURCE_PATH + path;
	            File dir = new File(fullPath);
	            if (!dir.exists())
	            	dir.mkdirs();
	            for (int i = 0; i < assets.length; ++i) {
	            	copyFileOrDir(path + "/" + assets[i]);

	            }
	        }
	    } catch (IOException ex) {
	        Log.e("copyAssets", "I/O Exception", ex);
	    }

	}
	
	public static void copyFileToSDCard( String filename, String kSrcDir, String kDestDir )
	{
		if(assetManager == null)
		{
			Log.i("FileHandler", "setAssetManager() first!");
			return;
		}
		
		InputStream in;
		try 
		{
			// Directory and name are joined by plain concatenation, so both directory arguments
			// must end with a slash.
			String kSrc = kSrcDir + filename;
			String kDest = kDestDir + filename;
			in = assetManager.open(kSrc);
			Log.i("copyFile", kDest);
			
			// The destination directory is created only after the asset opens, so a missing asset
			// leaves no directory behind.
			File kDir = new File(kDestDir);
			// 判断目录是否存在
			if (!kDir.exists()){
				kDir.mkdirs();
			}
			// FileOutputStream truncates an existing file, so a repeated copy overwrites it.
			File outFile = new File(kDest);
			// Both streams are closed on a write failure too.
			try (in; OutputStream out = new FileOutputStream(outFile)) {
				// Transfer bytes from in to out
				copyFile(in, out);
				out.flush();
			}
		} catch (IOException e) {
			Log.e("copyFile Fail", e.getMessage());		
		}
	}

	public static void copyFileToSDCard( String filename ) 
	{
		if(assetManager == null)
		{
			Log.i("FileHandler", "setAssetManager() first!");
			return;
		}
		
		InputStream in;
		try 
		{ 
			in = assetManager.open(filename);
			// No parent directory is created here; copyFileOrDir makes it before recursing into
			// files.
			String sdcardpath = RESOURCE_PATH + filename;
			Log.i("copyFile", sdcardpath); 
			
			File outFile = new File(sdcardpath);
			try (in; OutputStream out = new FileOutputStream(outFile)) {
				// Transfer bytes from in to out
				copyFile(in, out);
				out.flush();
			}
		} catch (IOException e) {
			Log.e("copyFile", e.getMessage());
		}
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException 
	{
	    byte[] buffer = new byte[1024];
	    int read;
	    // read returns -1 at the end of the stream. The streams stay open for the caller to close.
	    while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	    }
	}
	
}
