/*
 * Turns a filename into an icon id by taking the text from its last dot, lowercasing it and
 * looking it up in one of two tables that the constructor fills. GetFileClass(String) reads the
 * broad table and returns the plain type icon. The four-argument GetFileClass reads the smaller
 * base table through GetBaseFileClass, then GetIconClassByDifferentState uses the offline,
 * favorite and incache flags to pick one of five switch-based translators. Each translator swaps a
 * known folder or file id for its state variant and returns any other id unchanged. A suffix found
 * in neither table falls back to general, and staticMap holds one instance created when the class
 * is initialized.
 */
package com.dalrenex.cloud;

import java.util.HashMap;

public class SuffixMap {
	
	/**
	 * Created when the class is initialized, so the constructor fills both tables once for every
	 * caller that uses this field; each new SuffixMap() builds separate tables of its own.
	 */
	public static SuffixMap staticMap = new SuffixMap(); 
	
	/**
	 * Broad table read by GetFileClass(String). Keys are a dot plus a lowercase suffix, because
	 * lookups lowercase the suffix before matching, so a key with an uppercase letter or without
	 * the leading dot could never be found. Many suffixes share one id, and a later put on an
	 * existing key replaces the earlier value.
	 */
	HashMap<String, Integer> G_SuffixMap = new HashMap<String, Integer>(); 
	/**
	 * Table for the state-aware path. Its values are only file* ids that all five translators
	 * below have cases for, so every hit here has a variant in each state.
	 */
	HashMap<String, Integer> G_BaseSuffixMap = new HashMap<String, Integer>();
	
	/**
	 * Fills G_SuffixMap first and G_BaseSuffixMap after. Order matters only within one table,
	 * where the last put for a key wins. The tables are independent, so a suffix added to one is
	 * not seen by the other.
	 */
	public SuffixMap(){
		
		// Photos
		G_SuffixMap.put(".png", R.drawable.picture);
		G_SuffixMap.put(".gif", R.drawable.picture);
		G_SuffixMap.put(".bmp", R.drawable.picture);
		G_SuffixMap.put(".jpg", R.drawable.picture);
		G_SuffixMap.put(".jpeg", R.drawable.picture);
		G_SuffixMap.put(".tiff", R.drawable.picture);
		G_SuffixMap.put(".tif", R.drawable.picture);
		
		G_SuffixMap.put(".cr2", R.drawable.picture);
		G_SuffixMap.put(".nef", R.drawable.picture);
		G_SuffixMap.put(".raf", R.drawable.picture);	
		
		
		// Music
		G_SuffixMap.put(".aac", R.drawable.music);
		G_SuffixMap.put(".mid", R.drawable.music);
		G_SuffixMap.put(".mp3", R.drawable.music);
		G_SuffixMap.put(".mpa", R.drawable.music);
		G_SuffixMap.put(".wav", R.drawable.music);
		G_SuffixMap.put(".wma", R.drawable.music);
		G_SuffixMap.put(".ra", R.drawable.music);
		G_SuffixMap.put(".aif", R.drawable.music);	
		
		G_SuffixMap.put(".m4a", R.drawable.music);	
		
		// Video
		G_SuffixMap.put(".asf", R.drawable.video);
		G_SuffixMap.put(".avi", R.drawable.video);
		G_SuffixMap.put(".flv", R.drawable.video);
		G_SuffixMap.put(".mov", R.drawable.video);
		G_SuffixMap.put(".mp4", R.drawable.video);
		G_SuffixMap.put(".mpg", R.drawable.video);
		G_SuffixMap.put(".mpeg", R.drawable.video);
		G_SuffixMap.put(".rm", R.drawable.video);
		G_SuffixMap.put(".swf", R.drawable.video);
		G_SuffixMap.put(".wmv", R.drawable.video);
		G_SuffixMap.put(".divx", R.drawable.video);
		G_SuffixMap.put(".3gp", R.drawable.video);	
		G_SuffixMap.put(".m4v", R.drawable.video);	
		G_SuffixMap.put(".mp2", R.drawable.video);	
		
		G_SuffixMap.put(".m4b", R.drawable.video);	
		
		//Word
		G_SuffixMap.put(".doc", R.drawable.word);
		G_SuffixMap.put(".docx", R.drawable.word);
		
		//HTML
		G_SuffixMap.put(".htm", R.drawable.htm);
		G_SuffixMap.put(".html", R.drawable.htm);
		
		G_SuffixMap.put(".asp", R.drawable.htm);
		G_SuffixMap.put(".aspx", R.drawable.htm);
		G_SuffixMap.put(".jsp", R.drawable.htm);
		G_SuffixMap.put(".xhtml", R.drawable.htm);
		
		//TXT
		G_SuffixMap.put(".txt", R.drawable.txt);
		G_SuffixMap.put(".log", R.drawable.txt);

		
		//XLS
		G_SuffixMap.put(".xls", R.drawable.xls);
		G_SuffixMap.put(".xlsx", R.drawable.xls);

		
		//PDF
		G_SuffixMap.put(".pdf", R.drawable.pdf);
		
		//PPT
		G_SuffixMap.put(".pptx", R.drawable.ppt);
		G_SuffixMap.put(".ppt", R.drawable.ppt);
		G_SuffixMap.put(".pps", R.drawable.ppt);

		
		//DLL
		G_SuffixMap.put(".dll", R.drawable.dll);
		G_SuffixMap.put(".drv", R.drawable.dll);
		G_SuffixMap.put(".sys", R.drawable.dll);

		
		//EXE
		G_SuffixMap.put(".exe", R.drawable.exe);

		
		//Compress
		G_SuffixMap.put(".zip", R.drawable.zip);
		G_SuffixMap.put(".rar", R.drawable.zip);
		G_SuffixMap.put(".7z", R.drawable.zip);
		G_SuffixMap.put(".gz", R.drawable.zip);
		G_SuffixMap.put(".gzip", R.drawable.zip);
		G_SuffixMap.put(".zipx", R.drawable.zip);
		G_SuffixMap.put(".sitx", R.drawable.zip);
		G_SuffixMap.put(".sit", R.drawable.zip);
		G_SuffixMap.put(".tgz", R.drawable.zip);
		
		
		//Software application
		G_SuffixMap.put(".jar", R.drawable.package_128);
		G_SuffixMap.put(".tar", R.drawable.package_128);
		G_SuffixMap.put(".apk", R.drawable.package_128);	
		G_SuffixMap.put(".ipa", R.drawable.package_128);
		G_SuffixMap.put(".pkg", R.drawable.package_128);	
		G_SuffixMap.put(".cab", R.drawable.package_128);	
		G_SuffixMap.put(".deb", R.drawable.package_128);
		G_SuffixMap.put(".rpm", R.drawable.package_128);	
		
		
		//Certificates and keys
		G_SuffixMap.put(".cer", R.drawable.cert);
		G_SuffixMap.put(".csr", R.drawable.cert);		
		G_SuffixMap.put(".p12", R.drawable.cert);		
		G_SuffixMap.put(".pfx", R.drawable.cert);		
		G_SuffixMap.put(".der", R.drawable.cert);		
		G_SuffixMap.put(".keystore", R.drawable.cert);
		G_SuffixMap.put(".keychain", R.drawable.cert);
		
		
		//CSV
		G_SuffixMap.put(".csv", R.drawable.csv);
		
		
		//MSG
		G_SuffixMap.put(".eml", R.drawable.mail);	
		G_SuffixMap.put(".msg", R.drawable.mail);
		G_SuffixMap.put(".pst", R.drawable.mail);

		//Docs
		G_SuffixMap.put(".rtf", R.drawable.docs);
		
		G_SuffixMap.put(".pages", R.drawable.pages);	
		//Numbers
		G_SuffixMap.put(".numbers", R.drawable.number);
		
		
		//Other documents
		G_SuffixMap.put(".tex", R.drawable.docs);
		G_SuffixMap.put(".wpd", R.drawable.docs);
		G_SuffixMap.put(".wps", R.drawable.docs);
		G_SuffixMap.put(".qxd", R.drawable.docs);
		G_SuffixMap.put(".ico", R.drawable.docs);
		G_SuffixMap.put(".icns", R.drawable.docs);
		
		
		//KEY
		G_SuffixMap.put(".key", R.drawable.keynote);	

		//Java
		G_SuffixMap.put(".java", R.drawable.java);
		G_SuffixMap.put(".class", R.drawable.java);
		
		//XML
		G_SuffixMap.put(".xml", R.drawable.xml);
		G_SuffixMap.put(".config", R.drawable.xml);
		
		//MSI
		G_SuffixMap.put(".msi", R.drawable.msi);
		G_SuffixMap.put(".msu", R.drawable.msi);
		
		//BIN
		G_SuffixMap.put(".bin", R.drawable.bin);
		G_SuffixMap.put(".dat", R.drawable.bin);
		G_SuffixMap.put(".dmp", R.drawable.bin);
		G_SuffixMap.put(".hqx", R.drawable.bin);
		
		
		//CMD
		G_SuffixMap.put(".bat", R.drawable.cmd);
		G_SuffixMap.put(".cmd", R.drawable.cmd);
		G_SuffixMap.put(".sh", R.drawable.cmd);
		
		//PSD
		G_SuffixMap.put(".psd", R.drawable.photoshop);
		
		//EPS
		G_SuffixMap.put(".eps", R.drawable.eps);
		G_SuffixMap.put(".ps", R.drawable.eps);
		
		//AI
		G_SuffixMap.put(".ai", R.drawable.ai);
		
		//ISO
		G_SuffixMap.put(".iso", R.drawable.diskfile);
		G_SuffixMap.put(".dmg", R.drawable.diskfile);
			
		//PUB
		G_SuffixMap.put(".pub", R.drawable.pub);
			
		//DWG
		G_SuffixMap.put(".dwg", R.drawable.dwg);

		//QBOOK	
		G_SuffixMap.put(".qbb", R.drawable.qbook);
		G_SuffixMap.put(".qbw", R.drawable.qbook);	
		G_SuffixMap.put(".iif", R.drawable.qbook);	
		
		//IND
		G_SuffixMap.put(".indd", R.drawable.indd);	
		//flash
		G_SuffixMap.put(".swf", R.drawable.flash);
		// This put and the ".swf" one just above it replace the video entries made earlier,
		// because a later put on the same key wins. GetFileClass returns the flash icon for both,
		// while G_BaseSuffixMap keeps them as filemovie.
		G_SuffixMap.put(".flv", R.drawable.flash);
		G_SuffixMap.put(".fla", R.drawable.flash);
		
		G_SuffixMap.put(".c", R.drawable.c);
		G_SuffixMap.put(".chm", R.drawable.chm);
		G_SuffixMap.put(".cpp", R.drawable.cpp);
		G_SuffixMap.put(".cs", R.drawable.csharp);
		G_SuffixMap.put(".h", R.drawable.header);
		G_SuffixMap.put(".js", R.drawable.js);
		
		G_SuffixMap.put(".lnk", R.drawable.link);
				
		G_SuffixMap.put(".mdb", R.drawable.mdb);
		G_SuffixMap.put(".accdb", R.drawable.mdb);
		
		G_SuffixMap.put(".m", R.drawable.objc);
		G_SuffixMap.put(".odp", R.drawable.odp);
		
		G_SuffixMap.put(".ods", R.drawable.ods);
		G_SuffixMap.put(".odt", R.drawable.odt);
		
		G_SuffixMap.put(".php", R.drawable.php);
		G_SuffixMap.put(".py", R.drawable.python);
		G_SuffixMap.put(".vb", R.drawable.vb);
		G_SuffixMap.put(".vcd", R.drawable.vcd);
		
		G_SuffixMap.put(".fnt", R.drawable.font);
		G_SuffixMap.put(".fon", R.drawable.font);
		G_SuffixMap.put(".otf", R.drawable.font);
		G_SuffixMap.put(".ttf", R.drawable.font);
		
		G_SuffixMap.put(".cur", R.drawable.font);
		
		G_SuffixMap.put(".pl", R.drawable.code);
		G_SuffixMap.put(".rss", R.drawable.code);
		G_SuffixMap.put(".sql", R.drawable.code);
		G_SuffixMap.put(".swift", R.drawable.code);
		
		G_SuffixMap.put(".vsd", R.drawable.visio);
		G_SuffixMap.put(".vsdx", R.drawable.visio);
		
		G_SuffixMap.put(".xps", R.drawable.xps);
		
		G_SuffixMap.put(".skp", R.drawable.sketch);
		
		G_SuffixMap.put(".odg", R.drawable.odg);
		
		G_SuffixMap.put(".odf", R.drawable.odf);
		
		
		// From here on entries go to G_BaseSuffixMap, which covers fewer suffixes. For example
		// ".mpeg" gets video from GetFileClass(String) but general from the four-argument
		// GetFileClass, because it has no entry below.
		G_BaseSuffixMap.put(".png", R.drawable.filepic);
		G_BaseSuffixMap.put(".gif", R.drawable.filepic);
		G_BaseSuffixMap.put(".bmp", R.drawable.filepic);
		G_BaseSuffixMap.put(".jpg", R.drawable.filepic);
		G_BaseSuffixMap.put(".jpeg", R.drawable.filepic);
				
		// Music
		G_BaseSuffixMap.put(".aac", R.drawable.filemusic);
		G_BaseSuffixMap.put(".mid", R.drawable.filemusic);
		G_BaseSuffixMap.put(".mp3", R.drawable.filemusic);
		G_BaseSuffixMap.put(".mpa", R.drawable.filemusic);
		G_BaseSuffixMap.put(".wav", R.drawable.filemusic);
		G_BaseSuffixMap.put(".wma", R.drawable.filemusic);
				
		// Video
		G_BaseSuffixMap.put(".asf", R.drawable.filemovie);
		G_BaseSuffixMap.put(".avi", R.drawable.filemovie);
		G_BaseSuffixMap.put(".flv", R.drawable.filemovie);
		G_BaseSuffixMap.put(".mov", R.drawable.filemovie);
		G_BaseSuffixMap.put(".mp4", R.drawable.filemovie);
		G_BaseSuffixMap.put(".mpg", R.drawable.filemovie);
		G_BaseSuffixMap.put(".rm", R.drawable.filemovie);
		G_BaseSuffixMap.put(".swf", R.drawable.filemovie);
		G_BaseSuffixMap.put(".wmv", R.drawable.filemovie);
		
		G_BaseSuffixMap.put(".doc", R.drawable.filedoc);
		G_BaseSuffixMap.put(".docx", R.drawable.filedoc);
		G_BaseSuffixMap.put(".rtf", R.drawable.filedoc);
		
		G_BaseSuffixMap.put(".htm", R.drawable.filehtm);
		G_BaseSuffixMap.put(".html", R.drawable.filehtm);
		
		G_BaseSuffixMap.put(".txt", R.drawable.filetxt);
		G_BaseSuffixMap.put(".log", R.drawable.filetxt);

		// Source and markup suffixes share the plain text id here, while G_SuffixMap gives .h, .c,
		// .cpp, .java and .xml their own ids (header, c, cpp, java, xml).
		G_BaseSuffixMap.put(".h", R.drawable.filetxt);
		G_BaseSuffixMap.put(".c", R.drawable.filetxt);
		G_BaseSuffixMap.put(".cpp", R.drawable.filetxt);
		G_BaseSuffixMap.put(".java", R.drawable.filetxt);
		G_BaseSuffixMap.put(".xml", R.drawable.filetxt);
		
		G_BaseSuffixMap.put(".xls", R.drawable.filexls);
		G_BaseSuffixMap.put(".xlsx", R.drawable.filexls);
		
		G_BaseSuffixMap.put(".pdf", R.drawable.filepdf);
		
		G_BaseSuffixMap.put(".pptx", R.drawable.fileppt);
		G_BaseSuffixMap.put(".ppt", R.drawable.fileppt);
		
		G_BaseSuffixMap.put(".dll", R.drawable.filedll);

		G_BaseSuffixMap.put(".exe", R.drawable.fileexe);
	}
	
	/**
	 * Lowercases everything from the last dot onward and looks it up in G_SuffixMap, falling back
	 * to general. For example, "Report.Final.PDF" gives ".pdf" and the pdf id. "backup.tar.gz"
	 * gives ".gz" and the zip id, not the package id of ".tar". "README" has no dot and stays
	 * general. A null filename throws NullPointerException at lastIndexOf.
	 */
	public int GetFileClass(String filename){
		int FileClass = R.drawable.general;
		String suffix = filename;
		
		// The last dot may sit in a directory name: "v1.2/notes" yields ".2/notes", which no key
		// matches, so the result is general. A trailing dot yields "." and also gives general.
		int index = suffix.lastIndexOf(".");
		if(index >= 0){
			// substring keeps the dot, which matches the keys because every key begins with one.
			suffix = suffix.substring(index);
			if(suffix != null)
				suffix = suffix.toLowerCase();
			// containsKey guards the get, because get on a missing key returns null and unboxing
			// that into the int would throw.
			if(G_SuffixMap.containsKey(suffix))
				FileClass = G_SuffixMap.get(suffix);
		}
		return FileClass;
	}
	/**
	 * Same parsing as GetFileClass, but against the smaller G_BaseSuffixMap, whose values are the
	 * file* ids the state methods translate. Suffixes present only in G_SuffixMap, such as ".tif"
	 * or ".zip", get general here.
	 */
	public int GetBaseFileClass(String filename){
		int FileClass = R.drawable.general;
		String suffix = filename;
		
		int index = suffix.lastIndexOf(".");
		// A name that starts with its only dot, such as ".txt" on its own, has index 0 and is
		// looked up whole, so it gets filetxt.
		if(index >= 0){
			suffix = suffix.substring(index);
			if(suffix != null)
				suffix = suffix.toLowerCase();
			if(G_BaseSuffixMap.containsKey(suffix))
				FileClass = G_BaseSuffixMap.get(suffix);
		}
		return FileClass;
	}
	
	/**
	 * The type icon comes from G_BaseSuffixMap, then GetIconClassByDifferentState swaps it for a state
	 * variant. The state methods only recognize folder and file* ids; any other id, general
	 * included, comes back unchanged.
	 */
	public int GetFileClass(String filename, boolean offline, boolean favorite, boolean incache) {
		
		// Uses base ids only. "Clip.MP4" gives filemovie here, which the translators know, while
		// GetFileClass(String) would give video, which none of them handle.
		int ResourceId = GetBaseFileClass(filename);
		
		// Example: "Clip.MP4" online, favorite and in cache goes from filemovie to
		// filemovie_check_bm. The same file offline and in cache gives filemovie_c, whatever
		// favorite is.
		ResourceId = GetIconClassByDifferentState(offline, favorite, incache, ResourceId);
		
		return ResourceId;
	}
	
	/**
	 * Picks exactly one translator from the three flags, or none. When offline, incache wins, then
	 * favorite, else the plain offline variant, so favorite is ignored when offline and incache
	 * are both true. When online, it checks favorite with incache, then favorite alone, then
	 * incache alone. With neither flag set, the id is returned as passed.
	 */
	public int GetIconClassByDifferentState(boolean offline, boolean favorite, boolean incache, int ResourceId){
		if(offline){
			// For folder ids this branch gives the same _g variant as GetFileClass_Offline. Only
			// file ids differ: _c here against _g there.
			if(incache)
				ResourceId = GetFileClass_Offline_But_Exists_Local(ResourceId);
			else
				if(favorite)
				{
					ResourceId = GetFileClass_Offline_But_Marked_Favorite(ResourceId);
				}
				else{
					ResourceId = GetFileClass_Offline(ResourceId);
				}
		}
		else{
			// The combined case must be tested first, because either single-flag test below would
			// also match it and hide the check_bm variant.
			if(favorite && incache)
			{
				ResourceId = GetFileClass_Online_Marked_Favorite_And_InSync(ResourceId);
			}
			else if(favorite){
				ResourceId = GetFileClass_Online_Marked_Favorite(ResourceId);
			}
			else if(incache){
				ResourceId = GetFileClass_Online_And_InSync(ResourceId);
			}
			else{
				//no need to translate to any special icon
			}
		}
		
		return ResourceId;
	}

	/**
	 * Each of the five translators is a switch over the same 18 ids (six folder ids and twelve
	 * file* ids) with no default. Any other id, such as general or a G_SuffixMap id like picture,
	 * passes through unchanged. A new base id needs a case in all five translators, or it comes
	 * back unchanged in the states that lack one.
	 */
	public int GetFileClass_Offline_But_Exists_Local(int ResourceId) {
		switch(ResourceId){
		// Neither table in this class holds folder ids, so these cases serve callers that pass a
		// folder id to GetIconClassByDifferentState directly.
		case R.drawable.folder2:
			ResourceId = R.drawable.folder2_g;
			break;
		case R.drawable.folderver:
			ResourceId = R.drawable.folderver_g;
			break;
		case R.drawable.pcfolder:
			ResourceId = R.drawable.pcfolder_g;
			break;
		case R.drawable.sharefolder:
			ResourceId = R.drawable.sharefolder_g;
			break;
		case R.drawable.sharerootfolder:
			ResourceId = R.drawable.sharerootfolder_g;
			break;
		case R.drawable.teamfolder:
			ResourceId = R.drawable.teamfolder_g;
			break;
		case R.drawable.filedll:
			ResourceId = R.drawable.filedll_c;
			break;
		case R.drawable.filedoc:
			ResourceId = R.drawable.filedoc_c;
			break;
		case R.drawable.fileexe:
			ResourceId = R.drawable.fileexe_c;
			break;
		case R.drawable.filehtm:
			ResourceId = R.drawable.filehtm_c;
			break;
		case R.drawable.filemovie:
			ResourceId = R.drawable.filemovie_c;
			break;
		case R.drawable.filemusic:
			ResourceId = R.drawable.filemusic_c;
			break;
		case R.drawable.filepdf:
			ResourceId = R.drawable.filepdf_c;
			break;
		case R.drawable.filepic:
			ResourceId = R.drawable.filepic_c;
			break;
		case R.drawable.fileppt:
			ResourceId = R.drawable.fileppt_c;
			break;
		case R.drawable.filetxt:
			ResourceId = R.drawable.filetxt_c;
			break;
		// fileunknown is not a value in G_BaseSuffixMap, so it is translated only when a caller
		// passes it in. Unknown suffixes get general, which no case matches.
		case R.drawable.fileunknown:
			ResourceId = R.drawable.fileunknown_c;
			break;
		case R.drawable.filexls:
			ResourceId = R.drawable.filexls_c;
			break;
		}
		return ResourceId;
	}

	/**
	 * Used when offline, favorite and not in cache. Every case, folder or file, maps to its _g_bm
	 * variant.
	 */
	public int GetFileClass_Offline_But_Marked_Favorite(int ResourceId) {
		switch(ResourceId){
		case R.drawable.folder2:
			ResourceId = R.drawable.folder2_g_bm;
			break;
		case R.drawable.folderver:
			ResourceId = R.drawable.folderver_g_bm;
			break;
		case R.drawable.pcfolder:
			ResourceId = R.drawable.pcfolder_g_bm;
			break;
		case R.drawable.sharefolder:
			ResourceId = R.drawable.sharefolder_g_bm;
			break;
		case R.drawable.sharerootfolder:
			ResourceId = R.drawable.sharerootfolder_g_bm;
			break;
		case R.drawable.teamfolder:
			ResourceId = R.drawable.teamfolder_g_bm;
			break;
		case R.drawable.filedll:
			ResourceId = R.drawable.filedll_g_bm;
			break;
		case R.drawable.filedoc:
			ResourceId = R.drawable.filedoc_g_bm;
			break;
		case R.drawable.fileexe:
			ResourceId = R.drawable.fileexe_g_bm;
			break;
		case R.drawable.filehtm:
			ResourceId = R.drawable.filehtm_g_bm;
			break;
		case R.drawable.filemovie:
			ResourceId = R.drawable.filemovie_g_bm;
			break;
		case R.drawable.filemusic:
			ResourceId = R.drawable.filemusic_g_bm;
			break;
		case R.drawable.filepdf:
			ResourceId = R.drawable.filepdf_g_bm;
			break;
		case R.drawable.filepic:
			ResourceId = R.drawable.filepic_g_bm;
			break;
		case R.drawable.fileppt:
			ResourceId = R.drawable.fileppt_g_bm;
			break;
		case R.drawable.filetxt:
			ResourceId = R.drawable.filetxt_g_bm;
			break;
		case R.drawable.fileunknown:
			ResourceId = R.drawable.fileunknown_g_bm;
			break;
		case R.drawable.filexls:
			ResourceId = R.drawable.filexls_g_bm;
			break;
		}
		return ResourceId;
	}
	
	/**
	 * Used when offline with neither favorite nor incache. Every case maps to its _g variant, the
	 * same target the in-cache offline translator uses for folders.
	 */
	public int GetFileClass_Offline (int ResourceId){
		switch(ResourceId){
		case R.drawable.folder2:
			ResourceId = R.drawable.folder2_g;
			break;
		case R.drawable.folderver:
			ResourceId = R.drawable.folderver_g;
			break;
		case R.drawable.pcfolder:
			ResourceId = R.drawable.pcfolder_g;
			break;
		case R.drawable.sharefolder:
			ResourceId = R.drawable.sharefolder_g;
			break;
		case R.drawable.sharerootfolder:
			ResourceId = R.drawable.sharerootfolder_g;
			break;
		case R.drawable.teamfolder:
			ResourceId = R.drawable.teamfolder_g;
			break;
		case R.drawable.filedll:
			ResourceId = R.drawable.filedll_g;
			break;
		case R.drawable.filedoc:
			ResourceId = R.drawable.filedoc_g;
			break;
		case R.drawable.fileexe:
			ResourceId = R.drawable.fileexe_g;
			break;
		case R.drawable.filehtm:
			ResourceId = R.drawable.filehtm_g;
			break;
		case R.drawable.filemovie:
			ResourceId = R.drawable.filemovie_g;
			break;
		case R.drawable.filemusic:
			ResourceId = R.drawable.filemusic_g;
			break;
		case R.drawable.filepdf:
			ResourceId = R.drawable.filepdf_g;
			break;
		case R.drawable.filepic:
			ResourceId = R.drawable.filepic_g;
			break;
		case R.drawable.fileppt:
			ResourceId = R.drawable.fileppt_g;
			break;
		case R.drawable.filetxt:
			ResourceId = R.drawable.filetxt_g;
			break;
		case R.drawable.fileunknown:
			ResourceId = R.drawable.fileunknown_g;
			break;
		case R.drawable.filexls:
			ResourceId = R.drawable.filexls_g;
			break;
		}
		return ResourceId;
	}
	
	/**
	 * Used when online, favorite and not in cache. Each case maps to its _mark2 variant.
	 */
	public int GetFileClass_Online_Marked_Favorite (int ResourceId){
		switch(ResourceId){
		case R.drawable.folder2:
			ResourceId = R.drawable.folder2_mark2;
			break;
		case R.drawable.folderver:
			ResourceId = R.drawable.folderver_mark2;
			break;
		case R.drawable.pcfolder:
			ResourceId = R.drawable.pcfolder_mark2;
			break;
		case R.drawable.sharefolder:
			ResourceId = R.drawable.sharefolder_mark2;
			break;
		case R.drawable.sharerootfolder:
			ResourceId = R.drawable.sharerootfolder_mark2;
			break;
		case R.drawable.teamfolder:
			ResourceId = R.drawable.teamfolder_mark2;
			break;
		case R.drawable.filedll:
			ResourceId = R.drawable.filedll_mark2;
			break;
		case R.drawable.filedoc:
			ResourceId = R.drawable.filedoc_mark2;
			break;
		case R.drawable.fileexe:
			ResourceId = R.drawable.fileexe_mark2;
			break;
		case R.drawable.filehtm:
			ResourceId = R.drawable.filehtm_mark2;
			break;
		case R.drawable.filemovie:
			ResourceId = R.drawable.filemovie_mark2;
			break;
		case R.drawable.filemusic:
			ResourceId = R.drawable.filemusic_mark2;
			break;
		case R.drawable.filepdf:
			ResourceId = R.drawable.filepdf_mark2;
			break;
		case R.drawable.filepic:
			ResourceId = R.drawable.filepic_mark2;
			break;
		case R.drawable.fileppt:
			ResourceId = R.drawable.fileppt_mark2;
			break;
		case R.drawable.filetxt:
			ResourceId = R.drawable.filetxt_mark2;
			break;
		case R.drawable.fileunknown:
			ResourceId = R.drawable.fileunknown_mark2;
			break;
		case R.drawable.filexls:
			ResourceId = R.drawable.filexls_mark2;
			break;
		}
		return ResourceId;
	}
	
	/**
	 * Used when online, favorite and in cache. Each case maps to its _check_bm variant, and this
	 * translator is reached only through the combined test that runs before either single-flag
	 * test.
	 */
	public int GetFileClass_Online_Marked_Favorite_And_InSync (int ResourceId){
		switch(ResourceId){
		case R.drawable.folder2:
			ResourceId = R.drawable.folder2_check_bm;
			break;
		case R.drawable.folderver:
			ResourceId = R.drawable.folderver_check_bm;
			break;
		case R.drawable.pcfolder:
			ResourceId = R.drawable.pcfolder_check_bm;
			break;
		case R.drawable.sharefolder:
			ResourceId = R.drawable.sharefolder_check_bm;
			break;
		case R.drawable.sharerootfolder:
			ResourceId = R.drawable.sharerootfolder_check_bm;
			break;
		case R.drawable.teamfolder:
			ResourceId = R.drawable.teamfolder_check_bm;
			break;
		case R.drawable.filedll:
			ResourceId = R.drawable.filedll_check_bm;
			break;
		case R.drawable.filedoc:
			ResourceId = R.drawable.filedoc_check_bm;
			break;
		case R.drawable.fileexe:
			ResourceId = R.drawable.fileexe_check_bm;
			break;
		case R.drawable.filehtm:
			ResourceId = R.drawable.filehtm_check_bm;
			break;
		case R.drawable.filemovie:
			ResourceId = R.drawable.filemovie_check_bm;
			break;
		case R.drawable.filemusic:
			ResourceId = R.drawable.filemusic_check_bm;
			break;
		case R.drawable.filepdf:
			ResourceId = R.drawable.filepdf_check_bm;
			break;
		case R.drawable.filepic:
			ResourceId = R.drawable.filepic_check_bm;
			break;
		case R.drawable.fileppt:
			ResourceId = R.drawable.fileppt_check_bm;
			break;
		case R.drawable.filetxt:
			ResourceId = R.drawable.filetxt_check_bm;
			break;
		case R.drawable.fileunknown:
			ResourceId = R.drawable.fileunknown_check_bm;
			break;
		case R.drawable.filexls:
			ResourceId = R.drawable.filexls_check_bm;
			break;
		}
		return ResourceId;
	}
	
	/**
	 * Used when online, in cache and not favorite. Each case maps to its _check3 variant.
	 */
	public int GetFileClass_Online_And_InSync (int ResourceId){
		switch(ResourceId){
		case R.drawable.folder2:
			ResourceId = R.drawable.folder2_check3;
			break;
		case R.drawable.folderver:
			ResourceId = R.drawable.folderver_check3;
			break;
		case R.drawable.pcfolder:
			ResourceId = R.drawable.pcfolder_check3;
			break;
		case R.drawable.sharefolder:
			ResourceId = R.drawable.sharefolder_check3;
			break;
		case R.drawable.sharerootfolder:
			ResourceId = R.drawable.sharerootfolder_check3;
			break;
		case R.drawable.teamfolder:
			ResourceId = R.drawable.teamfolder_check3;
			break;
		case R.drawable.filedll:
			ResourceId = R.drawable.filedll_check3;
			break;
		case R.drawable.filedoc:
			ResourceId = R.drawable.filedoc_check3;
			break;
		case R.drawable.fileexe:
			ResourceId = R.drawable.fileexe_check3;
			break;
		case R.drawable.filehtm:
			ResourceId = R.drawable.filehtm_check3;
			break;
		case R.drawable.filemovie:
			ResourceId = R.drawable.filemovie_check3;
			break;
		case R.drawable.filemusic:
			ResourceId = R.drawable.filemusic_check3;
			break;
		case R.drawable.filepdf:
			ResourceId = R.drawable.filepdf_check3;
			break;
		case R.drawable.filepic:
			ResourceId = R.drawable.filepic_check3;
			break;
		case R.drawable.fileppt:
			ResourceId = R.drawable.fileppt_check3;
			break;
		case R.drawable.filetxt:
			ResourceId = R.drawable.filetxt_check3;
			break;
		case R.drawable.fileunknown:
			ResourceId = R.drawable.fileunknown_check3;
			break;
		case R.drawable.filexls:
			ResourceId = R.drawable.filexls_check3;
			break;
		}
		return ResourceId;
	}
	
}
