/*
 * Runs a caching proxy extension for YouTube videos: watch pages are scanned as they pass through,
 * video stream requests are answered from files in a cache folder or downloaded while a copy is
 * written to that folder, and a small manager under the cache_youtube path lists, renames, moves,
 * deletes and extracts audio from cached files. The registered instance handles requests through
 * userRequest, refreshing its state first through initialize. Each uncached stream gets a separate
 * instance, built by the four-argument constructor, that receives the transfer callbacks
 * onResponseHeader, onTransferBegin, onTransferring and onTransferEnd in that order. The two kinds
 * share the static maps: cacheid links stream ids to watch ids and titles, cache_downloading holds
 * expected sizes of running downloads, and allCacheList and allTmpCacheList map file keys to
 * finished and partial files, rebuilt by scanning the folder.
 */
package extensions;

import dareka.common.CloseUtil;
import dareka.common.DiskFreeSpace;
import dareka.common.Logger;
import dareka.extensions.Extension2;
import dareka.extensions.ExtensionManager;
import dareka.extensions.Rewriter;
import dareka.processor.HttpRequestHeader;
import dareka.processor.HttpResponseHeader;
import dareka.processor.Processor;
import dareka.processor.Resource;
import dareka.processor.StringResource;
import dareka.processor.TemporaryFileResource;
import dareka.processor.TransferListener;
import dareka.processor.URLResource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Objects of this class play two roles: the instance given to registerExtensions serves requests
 * and keeps the configuration flags, while instances built per download only use the cache_ fields
 * below and the shared static maps.
 */
public class YouTubeCacheExtension implements Extension2,Processor,TransferListener,Rewriter,Runnable {

	private final String EXTENSION_TITLE    = "YouTubeCacheExtension";
	private final String EXTENSION_VERSION  = "v04e";

	/**
	 * Groups 1 to 4 capture the stream id of a video request, group 5 the manager path, group 6
	 * the id in a player, embed or get_video URL, and group 7 the id in a no-cookie player URL;
	 * userRequest picks the branch by which group is set.
	 */
	private final Pattern PATTERN_PROCESSOR_SUPPORTED = Pattern.compile(
		"^http://[^\\&]+youtube\\.com/get_video\\?video_id=([^\\&]+)\\&ip="+
		"|^http://[^\\&]+googlevideo\\.com/get_video\\?[^\\#]+\\&video_id=([^\\&]+)\\&"+
		"|^http://[^\\&]+googlevideo\\.com/videoplayback\\?[^\\#]+id=([^\\&]+)"+
		"|^http://[^\\&]+c\\.youtube\\.com/videoplayback\\?[^\\#]+id=([^\\&]+)"+
		"|^http://www\\.nicovideo\\.jp/cache_youtube/(.*)$"+
		"|^http://[^\\.]+\\.youtube\\.com/(?:v/|embed/|get_video\\?tmi=\\d&video_id=)([\\w\\-]+).*$"+
		"|^http://[^\\.]+\\.youtube\\-nocookie\\.com/v/([\\w\\-]+).*$"
		);

	/**
	 * Group 1 is everything after /watch, from which the v= parameter is taken in the rewriter.
	 */
	private static final Pattern PATTERN_REWRITER_SUPPORTED = Pattern.compile(
		"^http://[^\\.]+\\.youtube\\.com/watch(.+)$"
		);

	/**
	 * Registers the same object both as processor for stream and manager URLs and as rewriter for
	 * watch pages.
	 */
	public void registerExtensions(ExtensionManager mgr) {
		mgr.registerProcessor(this);
		mgr.registerRewriter(this);
	}
	public String getVersionString() {
		return EXTENSION_TITLE+" "+EXTENSION_VERSION;
	}

	public String[] getSupportedMethods() {
		return new String[] { "GET","POST" };
	}

	public Pattern getSupportedURLAsPattern() {
		return PATTERN_PROCESSOR_SUPPORTED;
	}

	 /**
	  * Returns null because matching is done only with the pattern.
	  */
	 public String getSupportedURLAsString() {
		return null;
	}

	public Pattern getRewriterSupportedURLAsPattern() {
		return PATTERN_REWRITER_SUPPORTED;
	}

	public Resource onRequest(HttpRequestHeader requestHeader,Socket browser) throws IOException{
		return userRequest(requestHeader,browser);
	}

	/**
	 * Rewriter hook: the content is returned unchanged and only read to record the watch id and
	 * title.
	 */
	public String onMatch(Matcher match,HttpResponseHeader responseHeader,String content) throws IOException{
		return userRequest(match,responseHeader,content);
	}

	/**
	 * Builds the registered instance: sets the shared cache folder, forces a full scan, writes the
	 * id list file and remembers the cache count so initIdList can tell when the list is stale.
	 */
	public YouTubeCacheExtension() {
		String cacheFolder = System.getProperty("ytc_cacheFolder");
		// An empty ytc_cacheFolder property selects the default folder name.
		if (cacheFolder.equals("")) {
			cacheFolder = cachePage;
		}
		cacheDir = new File(cacheFolder);
		// regex-quoted folder path, used to strip the cache folder from file paths
		cacheDirString = "\\Q" + cacheFolder + "\\E";
		cacheDir.mkdir();

		initYouTubeCache(true);
		makeIdList();

		tmpCacheSize = (long)allCacheList.size();

		logWindow("Log Start");
		logWindow("Extension Title: "+EXTENSION_TITLE+" "+EXTENSION_VERSION);
		logWindow("CacheSize: " + allCacheList.size());
		logWindow("----------");

	}


	/**
	 * Separator used when building paths from names held in the maps.
	 */
	private static final String FS = System.getProperty("file.separator");

	/**
	 * Target of fileWriter; makeIdList overwrites it with one id per line.
	 */
	private final File YCIdFile = new File("./list/youtubeIdList.txt");
	/**
	 * Only its last-modified time is read, by initFlag, to decide when to reload the priority and
	 * link settings.
	 */
	private final File PropFile = new File("./config.properties");

	/**
	 * Default folder name and also the manager path segment.
	 */
	private static final String cachePage = "cache_youtube";

	/**
	 * Static, so every instance, including per-download ones, writes into the folder chosen by the
	 * last constructor call of the registered kind.
	 */
	private static File cacheDir = new File("cache_youtube");
	private static String cacheDirString = cachePage;


	/**
	 * File name prefix of a download still in progress; it is dropped by the rename in
	 * onTransferEnd.
	 */
	private static final String NLTMP = "tmp_";
	/**
	 * Separator put before the format number in a file name, for example abcdefghijkf22.mp4.
	 */
	private static final String NLFMT = "f";
	/**
	 * Separator put before the title in a file name, for example abcdefghijk#Title.flv; the scan
	 * keys each file by the text before it.
	 */
	private static final String NLPOS = "#";

	/**
	 * Format numbers in lookup order for checkCacheFile and checkTmpCacheFile; filled by initFlag,
	 * zero entries never match a stored key.
	 */
	private int[] flagFmtList = new int[8];
	/**
	 * Column markers for the manager table; only four marker strings produce columns in
	 * makeFlvList.
	 */
	private String[] flagManagerLinks = new String[4];

	/**
	 * Cache count at the last id list write, compared in initIdList.
	 */
	private Long tmpCacheSize = 0L;

	/**
	 * Last seen modification time of the config file; initFlag skips reloading until the file is
	 * newer.
	 */
	private long LastModifiedCofigProp = 0L;
	/**
	 * Last scanned modification time of the cache folder; 0 forces a rescan, and
	 * makeAjaxCacheTitle sets 1 so the next scan runs for any real time.
	 */
	private long LastModifiedCacheForder = 0L;

	/**
	 * Maps a stream id to "watchId<>escaped title", filled from watch pages, player pages and
	 * yfetch, read when a stream request arrives.
	 */
	private static ConcurrentHashMap<String, String> cacheid = new ConcurrentHashMap<String, String>();
	/**
	 * Maps a watch id to the expected full byte length of a running download; an entry exists only
	 * between onResponseHeader and onTransferEnd of a non-duplicate download.
	 */
	private static ConcurrentHashMap<String, Long> cache_downloading = new ConcurrentHashMap<String, Long>();
	/**
	 * Finished files keyed by file name up to the title separator, or up to the first dot when
	 * there is no title, so the key carries any format suffix.
	 */
	private static ConcurrentHashMap<String, File> allCacheList = new ConcurrentHashMap<String, File>();
	/**
	 * Partial top-level files keyed the same way after dropping the tmp_ prefix.
	 */
	private static ConcurrentHashMap<String, File> allTmpCacheList = new ConcurrentHashMap<String, File>();

	/**
	 * Sub folder paths relative to the cache folder, rebuilt on each scan; moveCache accepts only
	 * these as targets.
	 */
	private ArrayList<String> allFolderList = new ArrayList<String>();

	/**
	 * Line counter and text of the in-memory log shown by the log endpoint; both are changed under
	 * the class lock in logWindow.
	 */
	private static Integer LogCount = 0;
	private static StringBuilder LogBuffer = new StringBuilder();

	private volatile Thread thread = null;


	/**
	 * Captures the page title from the meta title tag; callers strip line breaks first so the lazy
	 * group can span what were separate lines.
	 */
	private static String titleMatch = "<meta name=\"title\" content=\"(.+?)\">";

	private void logInfo(Object mes) {
		Logger.info("ytc: " + mes);
	}

	/**
	 * Appends a numbered, time-stamped line; once more than 500 lines have been written, each new
	 * line drops the oldest, so the buffer holds at most 500 lines.
	 */
	private void logWindow(Object mes) {
		synchronized (YouTubeCacheExtension.class) {
			LogCount++;
			// convertUnixtime with a negative time uses the current time, and type 2 gives hours,
			// minutes and seconds only.
			LogBuffer.append(String.format("%04d", LogCount) + " [" + convertUnixtime(-1L,2) + "] " +mes  + "\n");
			if (LogCount > 500 ) {
				LogBuffer.delete(0, LogBuffer.indexOf("\n") + 1);
			}
		}
	}

	private void logMulti(Object mes) {
		logWindow(mes);
		logInfo(mes);
	}

	/**
	 * Writes to the main logger only when the ytc_debug system property is true.
	 */
	private void logDebug(Object mes) {
		if (Boolean.getBoolean("ytc_debug")) {
			logInfo("[debug]: " + mes);
		}
	}

	/**
	 * Called before each matched request: rescans the folder if its time changed, reloads settings
	 * if the config file changed, then rewrites the id list if the cache count changed; the order
	 * lets initIdList see the fresh scan.
	 */
	private void initialize() {

		long st = System.currentTimeMillis();
		initYouTubeCache(false);
	    if (System.currentTimeMillis() != st) {
	    	logDebug("initialize time1: " + (System.currentTimeMillis() - st) + "msec");
	    }
	    initFlag();
	    if (System.currentTimeMillis() != st) {
	    	logDebug("initialize time2: " + (System.currentTimeMillis() - st) + "msec");
	    }
		initIdList();
	    if (System.currentTimeMillis() != st) {
	    	logDebug("initialize time3: " + (System.currentTimeMillis() - st) + "msec");
	    }

	}

	/**
	 * Skips while any download is running and when the count of cached files equals the count at
	 * the last write, so the file is rewritten only after files were added or removed.
	 */
	private void initIdList() {
		if (cache_downloading.size() != 0) {
			return;
		}
		long s = allCacheList.size();
		if (tmpCacheSize == s) {
			return;
		}
		tmpCacheSize = s;
		makeIdList();
	}

	/**
	 * Reloads ytc_CachePriority and ytc_ManagerLinks only when the config file exists and is newer
	 * than at the last load.
	 */
	private void initFlag() {
		long lastmod = PropFile.lastModified();
		if ( lastmod == 0L) { return; }
		if ( lastmod <= LastModifiedCofigProp ) { return; }
		LastModifiedCofigProp = lastmod;

		String fmtlist = System.getProperty("ytc_CachePriority");
		if (fmtlist == null) {
			fmtlist = "Low";
		}
		// High and Low give the same eight numbers in opposite orders; any other value is a comma
		// list read into an eight-slot array.
		if (fmtlist.equals("High")) {
			flagFmtList = new int[]{38,37,22,35,18,34,6,5};
		} else if (!fmtlist.equals("Low")) {
			flagFmtList = new int[8];
			// Whitespace is removed, entries that do not parse become 0 and unused slots stay 0;
			// for "22, 18" the array is {22,18,0,0,0,0,0,0}, and the break stops after the eighth
			// entry.
			String[] list = fmtlist.replaceAll("\\s", "").split(",");
			for (int i = 0;i < list.length; i++) {
				flagFmtList[i] = parseStringInteger(list[i]);
				if (i >= 7) {
					break;
				}
			}
		} else {
			flagFmtList = new int[]{5,6,34,18,35,22,37,38};
		}

		String linklist = System.getProperty("ytc_ManagerLinks");
		if (linklist != null) {
			// A value with no comma yields no links at all, so a single marker needs a trailing
			// comma to be shown.
			if (linklist.contains(",")) {
				flagManagerLinks = linklist.split(",");
				logDebug("[link]: " + linklist);
			} else {
				flagManagerLinks = new String[0];
			}
		} else {
			flagManagerLinks = new String[0];
		}

		if (Boolean.getBoolean("ytc_debug")) {
			StringBuilder sb = new StringBuilder(30);
			for (int i : flagFmtList) {
				sb.append(i + ",");
			}
			logDebug("[fmt]: " + sb.toString());
			sb = null;
		}
	}

	/**
	 * Takes the watch id from the v parameter of the URL tail and the stream id from the first id=
	 * value in the page, falling back to the watch id, and records the pair with the title so a
	 * later stream request can be saved under the watch id.
	 */
	private String userRequest(Matcher match,HttpResponseHeader responseHeader,String content) {
		logWindow("watch:URL: " + match.group());
		initIdList();

		Pattern pat;
		Matcher m;
		pat = Pattern.compile("[\\?\\&]v=([^\\&]+)");
		m = pat.matcher(match.group(1));
		String vid = null;
		if (m.find()) {
			vid = m.group(1);
		}
		if ( vid == null ) {
			logWindow("watch:URL:vid: Failed. /" + match.group(1));
			return content;
		}

		// The stream id is the first word after "id=" that is followed by a comma or a quote mark.
		pat = Pattern.compile("id=(\\w+)[,\"']");
		m = pat.matcher(content);
		String id = null;
		String title = null;

		if (m.find()) {
			id = m.group(1);
		}
		pat = Pattern.compile(titleMatch, Pattern.DOTALL);
		m = pat.matcher(content.replaceAll("\\r|\\n", ""));
		if (m.find()) {
			title = m.group(1);
		}
		if ( id == null ) {
			id = vid;
		}
		if ( title == null ) {
			title = "unknown";
		}

		// fmt_list and fmt_url_map are only logged here.
		String fmt = null;
		pat = Pattern.compile("\"fmt_list\"\\s*:\\s*\"([^\"]+)\"");
		m = pat.matcher(content);
		if (m.find()) {
			fmt = m.group(1);
		}
		String fmtmap = null;
		pat = Pattern.compile("\"fmt_url_map\"\\s*:\\s*\"(\\d+)");
		m = pat.matcher(content);
		if (m.find()) {
			fmtmap = m.group(1);
		}
		logWindow("watch: " + vid + " / " + id + " / " + title + " / f:" + fmtmap + " / ("+fmt+")");
		cacheid.put(id,vid + "<>" + fileEscape(title));

		return content;
	}

	/**
	 * Replaces characters that are not allowed in file names so the title can become part of a
	 * cache file name, for example "a/b: c?" becomes "a_b_ c_".
	 */
	private String fileEscape(String title) {
		return title.replaceAll("<", "(")
			.replaceAll(">", ")")
			.replaceAll(":", "_")
			.replaceAll("\"", "'")
			.replaceAll("/", "_")
			.replaceAll("\\\\", "_")
			.replaceAll("\\|", "_")
			.replaceAll("\\?", "_")
			.replaceAll("\\*", "_");
	}

	/**
	 * Dispatches a matched URL to the manager, to title lookup for player pages, or to the stream
	 * cache, where the file is found by watch id first and by stream id second.
	 */
	private Resource userRequest(HttpRequestHeader requestHeader,Socket browser) throws IOException {
		String aurl = requestHeader.getURI();

		Pattern pat;
		Matcher m;
		m = PATTERN_PROCESSOR_SUPPORTED.matcher(aurl);
		if (!m.find()) {
			// A URL that does not match is fetched unchanged.
			return Resource.get(Resource.Type.URL, aurl);
		}

		initialize();

		if (aurl.startsWith("http://www.nicovideo.jp/cache_youtube/")) {
			// Dropping the 24-character scheme and host prefix and then everything up to the next
			// slash leaves the part after cache_youtube/, for example ajax_info?abc.
			String path = aurl.substring(24);

			return managerRequest(path.substring(path.indexOf("/")+1),requestHeader);
		} else if (m.group(6) != null || m.group(7) != null) {
			// Player and embed requests only record the id and title and then pass through
			// uncached.
			String id = m.group(6) != null ? m.group(6) : m.group(7);
			embedCheckIdTitle(id,requestHeader);
			return Resource.get(Resource.Type.URL, requestHeader.getURI());
		}

		logWindow("movieurl: " + convertURLDecoder(aurl));

		// Exactly one of groups 1 to 4 is set for a stream URL, so the nested choice returns that
		// stream id.
		String id = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
		String fmtid = "";

		// The itag value becomes the format suffix of the file name; without it the file has none.
		pat = Pattern.compile("&itag=(\\d+)&");
		Matcher mf = pat.matcher(aurl);
		if (mf.find()) {
			fmtid = mf.group(1);
		}

		// Without a recorded watch page the stream id stands in for the watch id and the title
		// stays empty.
		String[] vid = {id,"",""};
		if (cacheid.containsKey(id)) {
			vid = cacheid.get(id).split("<>");
		} else {
			logWindow("Error. Cache Id and Title Get Failed...");
		}

		// A file saved under the stream id is renamed to the watch id form when the watch id has
		// none, keeping its extension by the mp4 suffix; the rename is skipped if the target
		// exists.
		File cfv = checkCacheFile(vid[0],false);
		File cfi = checkCacheFile(id,false);
		if (cfv == null && cfi != null) {
			String f = cfi.getName();
			String pos = ".mp4";
			if (f.endsWith("mp4")) {
				pos = ".mp4";
			} else {
				pos = ".flv";
			}
			File newfile = new File(cacheDir,vid[0] + (fmtid != null && !fmtid.equals("") ? NLFMT + fmtid : "") + (vid[1] != null && !vid[1].equals("") ? NLPOS : "") + vid[1] + pos);
			if (changeFileName(cfi,newfile)) {
				logWindow("Cache ID and Title ReName.");
				return usingCacheResource(newfile,id,fmtid);
			}
		}
		if (cfv != null) {
			return usingCacheResource(cfv,id,fmtid);
		}



		logWindow("id: " + id + " /vid: " + vid[0] + " /title: " + vid[1] + "/fmt: "+fmtid);
		// No cached file: a per-download instance makes a resource for this URL and listens to its
		// transfer so the body is written to a temporary file.
		YouTubeCacheExtension tc = new YouTubeCacheExtension(requestHeader,vid[0],vid[1],fmtid);
		return tc.getResource();
	}

	/**
	 * Serves a cached file through a file URL resource, choosing the content type from the
	 * extension.
	 */
	private Resource usingCacheResource(File usfile,String id,String fmt) throws IOException {
		Resource r = Resource.get(Resource.Type.URL, usfile.toURI().toString());
		r.setResponseHeader("Cache-Control", "no-cache");

		String f = usfile.getName();
		if (f.endsWith(".mp4")) {
			r.setResponseHeader("Content-Type","video/mp4");
		} else {
			r.setResponseHeader("Content-Type","video/x-flv");
		}
		logWindow("using: Content-Type: " + (f.endsWith(".mp4") ? "video/mp4" : "video/x-flv"));
		logMulti("using youtube cache found: " + f);
		return r;
	}

	/**
	 * Records the title and stream id for a video first seen through a player URL; returns early
	 * when an entry for this watch id already exists, because cacheid values start with the watch
	 * id.
	 */
	private void embedCheckIdTitle(String vid,HttpRequestHeader requestHeader) {
		if (vid == null || vid.equals("")) { return; }

		for (Map.Entry<String, String> e : cacheid.entrySet()) {
			if (e.getValue().startsWith(vid)) {
				return;
			}
		}

		// The watch page is fetched directly, with the client's cookie, not through this proxy.
		String str = getHttpRespons("http://www.youtube.com/watch?v="+vid,requestHeader,false);

		Pattern pat;
		Matcher m;
		pat = Pattern.compile(titleMatch, Pattern.DOTALL);
		m = pat.matcher(str.replaceAll("\\r|\\n", ""));
		String title = null,id = null;
		if (m.find()) {
			title = m.group(1);
		}

		// Finds the percent-encoded videoplayback URL in the page and takes its id parameter as
		// the stream id.
		String st = "(http%3A%2F%2[^.]+\\.lscache\\d+\\.c\\.youtube\\.com%2Fvideoplayback.+?%26id%3D([\\w\\-]+))";

		pat = Pattern.compile(st);
		m = pat.matcher(str.replaceAll("\\r|\\n", ""));
		if (m.find()) { id = m.group(2); }

		logWindow("[embed info] vid: " + vid + " / title: " + title + " / id: " + id + " /");

		if (title == null) {
			logWindow("error: embed title error.");
			return;
		}
		if (id == null) {
			logWindow("error: embed id error.");
			return;
		}
		cacheid.put(id,vid + "<>" + fileEscape(title));
		return;
	}

	/**
	 * Returns false without renaming when the target exists, and turns any exception from renameTo
	 * into false.
	 */
	private boolean changeFileName(File oldfile,File newfile) {
		boolean status = false;

		if (newfile.exists()) {
			return status;
		}

		try {
			status = oldfile.renameTo(newfile);
		} catch (Exception e) {
			status = false;
		}

		return status;
	}

	/**
	 * Looks up the exact key first, then the key plus each format suffix in priority order, or in
	 * reverse order when rev is true; with the Low order {5,6,...} an abcf5 file is found before
	 * abcf22.
	 */
	private File checkCacheFile(String id,boolean rev) {
		if (allCacheList.containsKey(id)) {
			return allCacheList.get(id);
		}
		if (!rev) {
			for (int i : flagFmtList) {
				if (allCacheList.containsKey(id + NLFMT + i)) {
					return allCacheList.get(id + NLFMT + i);
				}
			}
		} else {
			for (int i = flagFmtList.length-1; i >= 0; i--) {
				if (allCacheList.containsKey(id + NLFMT + flagFmtList[i])) {
					return allCacheList.get(id + NLFMT + flagFmtList[i]);
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as checkCacheFile over the partial files.
	 */
	private File checkTmpCacheFile(String id,boolean rev) {
		if (allTmpCacheList.containsKey(id)) {
			return allTmpCacheList.get(id);
		}
		if (!rev) {
			for (int i : flagFmtList) {
				if (allTmpCacheList.containsKey(id + NLFMT + i)) {
					return allTmpCacheList.get(id + NLFMT + i);
				}
			}
		} else {
			for (int i = flagFmtList.length-1;i >= 0; i--) {
				if (allTmpCacheList.containsKey(id + NLFMT + flagFmtList[i])) {
					return allTmpCacheList.get(id + NLFMT + flagFmtList[i]);
				}
			}
		}
		return null;
	}


	private StringResource setResponseText(String sb) {
		return setResponseText(new StringBuilder().append(sb),"text/plain");
	}

	/**
	 * Wraps the text in a string resource with the given content type and headers that stop the
	 * browser from caching it.
	 */
	private StringResource setResponseText(StringBuilder sb, String type) {
		StringResource r = new StringResource(new String(sb));
		sb = null;
		r.setResponseHeader("Content-Type", type);

		r.addNoCacheResponseHeaders();

		return r;
	}

	/**
	 * Manager dispatcher; path is the part after cache_youtube/ and each branch builds a text,
	 * HTML or file response.
	 */
	private Resource managerRequest(String path,HttpRequestHeader requestHeader) throws IOException {
		long st = System.currentTimeMillis();

		StringResource r = new StringResource("fail");

		if (path.equals("ex/")) {
			r = makeFlvList2();
			if (System.currentTimeMillis() != st) { logDebug("create time:ex: " + (System.currentTimeMillis() - st) + "msec"); }
		} else if (path.equals("")) {
			r = makeFlvList();
			if (System.currentTimeMillis() != st) { logDebug("create time:: " + (System.currentTimeMillis() - st) + "msec"); }
		} else if (path.equals("api")) {
			r = makeAPIList();
		} else if (path.equals("log")) {
			r = makeLog();
		} else if (path.equals("logclear")) {
			// Resets the in-memory log and its counter.
			LogBuffer = new StringBuilder();
			LogCount = 0;
			r = setResponseText(new StringBuilder().append("ok"),"text/plain");
		} else if (path.equals("flvlist")) {
			r = setResponseText(new StringBuilder().append("# my cache\n" + makeList_Cache()),"text/plain");
		} else if (path.startsWith("ajax")) {
			r = makeAjax(path,requestHeader);
			if (System.currentTimeMillis() != st) { logDebug("create time:ajax: " + (System.currentTimeMillis() - st) + "msec"); }
		} else if (path.endsWith(".json")) {
			r = makeJson(path);
		} else if (path.startsWith("yfetch?id=")) {
			r = makeyFetch(path.substring(path.indexOf("=")+1),requestHeader);
		} else if (path.equals("idlist")) {
			r = makeIdList();
		} else if (path.equals("cachedl")) {
			r = makeCacheDownloadingList();
		} else {
			// "<id>/movie" redirects to "<id>.mp4" or "<id>.flv" according to the cached file,
			// which the branch below serves.
			if (path.matches("[\\w\\-]+/movie")) {
				String id = path.substring(0,path.lastIndexOf("/"));
				File ff = checkCacheFile(id,false);
				if (ff != null) {
					String f = ff.getName();
					String ex = "";
					if (f.endsWith(".mp4")) {
						ex = "mp4";
					} else {
						ex = "flv";
					}
					return StringResource.getRedirect("http://www.nicovideo.jp/cache_youtube/"+id+"."+ex);
				} else {
					return setResponseText("NG noCache.");
				}
			} else if (path.matches("[\\w\\-]+/audio")) {
				String id = path.substring(0,path.lastIndexOf("/"));
				File ff = checkCacheFile(id,false);
				if (ff != null) {
					String f = ff.getName();
					String ex = "";
					if (f.endsWith(".mp4")) {
						ex = "m4a";
					} else {
						ex = "mp3";
					}
					return StringResource.getRedirect("http://www.nicovideo.jp/cache_youtube/"+id+"."+ex);
				} else {
					return setResponseText("NG noCache.");
				}
			} else if (path.matches("[\\w\\-]+\\.(?:mp4|flv)")) {
				Pattern cs_movie = Pattern.compile("([\\w\\-]+)\\.(flv|mp4)");
				Matcher cs_m;
				cs_m = cs_movie.matcher(path);
				if (cs_m.find()) {
					File ff = checkCacheFile(cs_m.group(1),false);
					if (ff != null) {
						Resource rr = Resource.get(Resource.Type.URL, ff.toURI().toString());
						rr.setResponseHeader("Cache-Control", "no-cache");

						String f = ff.getName();
						String ex;
						if (f.endsWith(".mp4")) {
							rr.setResponseHeader("Content-Type","video/mp4");
							ex = "mp4";
						} else {
							rr.setResponseHeader("Content-Type","video/x-flv");
							ex = "flv";
						}
						if (ex.equals(cs_m.group(2))) {
							logInfo("MoiveExtractor: " + f);
							return rr;
						} else {
							return setResponseText("NG extension error.");
						}
					} else {
						return setResponseText("NG noCache.");
					}
				} else {
					return setResponseText("NG");
				}
			} else if (path.matches("[\\w\\-]+\\.(?:mp3|m4a)")) {
				Pattern cs_movie = Pattern.compile("([\\w\\-]+)\\.(mp3|m4a)");
				Matcher cs_m;
				cs_m = cs_movie.matcher(path);
				if (cs_m.find()) {
					File ff = checkCacheFile(cs_m.group(1),false);
					if (ff != null) {
						String[] item = getCacheFileInfo(ff);
						String ex;
						if (item[4].endsWith(".mp4")) {
							ex = "m4a";
						} else {
							ex = "mp3";
						}
						if (ex.equals(cs_m.group(2))) {
							if (ex.equals("m4a")) {
								logInfo("AudioExtractor: " + item[1] + " " + item[3] + "." + ex);
								return mp4box(item[1],ff.getAbsolutePath(),item[3],requestHeader);
							} else {
								return setResponseText("NG flv.");
							}
						} else {
							return setResponseText("NG extension error.");
						}
					} else {
						return setResponseText("NG noCache.");
					}
				} else {
					return setResponseText("NG");
				}
			} else {
				r = setResponseText(new StringBuilder().append("none"),"text/plain");
			}
		}

		return r;
	}

	/**
	 * Starts a background download of one video: fetches its watch page, picks the first entry of
	 * fmt_list, finds the matching stream URL, records the id pair and runs a per-download
	 * instance on a new thread.
	 */
	private StringResource makeyFetch(String vid,HttpRequestHeader requestHeader) {
		StringBuilder sb = new StringBuilder();

		String title = null,curl = null,id = null;
		String fmt = "",fmtid = "";

		String str = getHttpRespons("http://www.youtube.com/watch?v="+vid+"&fmt=22",requestHeader,false);

		Pattern pat;
		Matcher m;
		pat = Pattern.compile(titleMatch, Pattern.DOTALL);
		m = pat.matcher(str.replaceAll("\\r|\\n", ""));
		if (m.find()) {
			title = m.group(1);
		}

		pat = Pattern.compile("\"fmt_list\"\\s*:\\s*\"([^\"]+)\"");
		m = pat.matcher(str);
		if (m.find()) {
			fmt = m.group(1);
			// The format id is the text of fmt_list before the first slash with backslashes
			// removed.
			fmtid = fmt.substring(0,fmt.indexOf("/")).replaceAll("\\\\","");
		}

		// Matches "<format>|<videoplayback URL>" entries, allowing escaped slashes; the loop keeps
		// the last match.
		String st = fmtid+"\\|(http:(?:\\\\)?/(?:\\\\)?/[^/]+\\.c\\.youtube\\.com(?:\\\\)?/videoplayback[^,]+?id=([\\w\\-]+))";

		pat = Pattern.compile(st);
		m = pat.matcher(str);
		while(m.find()) {
			curl = m.group(1).replaceAll("\\\\","");
			id = m.group(2);
		}

		if (curl != null) {
			// Turns the escaped u0026 sequences left after removing backslashes into ampersands.
			curl = curl.replaceAll("u0026","&");
		}

		logWindow("yfetchwatch: " + vid + " / " + id + " / " + title + " / f:" + fmtid + " / ("+fmt+")");
		if (title == null || curl == null || id == null) {
			sb.append("NG\n");
			return setResponseText(sb,"text/plain");
		}

		File ff = checkCacheFile(vid,false);
		// Refuses when the video is both cached and still downloading.
		if (ff != null) {
			if (cache_downloading.containsKey(vid)) {
				sb.append("NG\n");
				return setResponseText(sb,"text/plain");
			}
		}

		sb.append("OK\n");

		cacheid.put(id,vid + "<>" + fileEscape(title));
		logWindow("yfetchwatch: URL: " + curl + "");

		// The shared request header now points at the stream URL, which run requests through this
		// proxy so the normal caching path saves it.
		requestHeader.setURI(curl);
		try {
			YouTubeCacheExtension yc = new YouTubeCacheExtension(requestHeader,vid,title,fmtid);
			yc.thread = new Thread(yc);
			yc.thread.start();
		} catch (IOException e) {
			sb.append(e + "\n");
		} catch (Exception e) {
			sb.append(e + "\n");
		}
		return setResponseText(sb,"text/plain");
	}

	/**
	 * Writes the cached ids to the id list file and returns the same text; names longer than 15
	 * characters lose their format suffix and extension, shorter ones only the extension, so
	 * abcdefghijkf22.mp4 and abcdefghijk.flv both give abcdefghijk.
	 */
	private StringResource makeIdList() {
		StringBuilder sb = new StringBuilder();
		String all1 = new String(makeList_Cache());

		sb.append("#start\n");
		for (String id : all1.split("\\s+")) {
			if (id.length() > 15) {
				sb.append(id.replaceFirst("f\\d+\\.(?:flv|mp4)","")+"\n");
			} else {
				sb.append(id.replaceFirst("\\.(?:flv|mp4)","")+"\n");
			}
		}
		logDebug("File Write IdFile");
		fileWriter(new String(sb));
		return setResponseText(sb,"text/plain");
	}

	/**
	 * Copies the log under the class lock so the text is not read while logWindow trims it.
	 */
	private StringResource makeLog() {
		StringBuilder sb = new StringBuilder();
		synchronized (YouTubeCacheExtension.class) { sb.append(LogBuffer); }
		return setResponseText(sb,"text/plain");
	}

	/**
	 * Returns a fixed help text listing the manager endpoints.
	 */
	private StringResource makeAPIList() {
		StringBuilder sb = new StringBuilder();
		sb.append("api\n");
		sb.append("*******************\n");
		sb.append("/log\n-----\u8a73\u7d30\u306a\u30ed\u30b0\n");
		sb.append("/idlist\n-----$LST()\u7528\u306b\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u3092\u30d5\u30a1\u30a4\u30eb\u306b\u4fdd\u5b58\u3059\u308b\n");
		sb.append("/cachedl\n-----Dl\u4e2d\u306e\u30d5\u30a1\u30a4\u30eb\u306e\u60c5\u5831 \u3068 \u4fdd\u5b58\u3057\u3066\u3044\u308bID\u306e\u4e00\u89a7\n");
		sb.append("/ajax\n-----\u5168\u3066\u306e\u30ad\u30e3\u30c3\u30b7\u30e5\u306e\u8a73\u7d30\u60c5\u5831\n");
		sb.append("/ajax_status?<id>\n-----DL\u4e2d\u306a\u3089\u4f55%DL\u3057\u305f\u304b\n");
		sb.append("-----dd.d%\n-----NG\n");
		sb.append("/ajax_info?<id>\n-----OK,<\u5b8c\u5168\u304b\u4e00\u6642\u304b>,<\u62e1\u5f35\u5b50>,<\u30d5\u30a1\u30a4\u30eb\u30b5\u30a4\u30ba>,<dl\u4e2d\u306a\u3089\u6700\u7d42\u30b5\u30a4\u30ba\u3002\u5b8c\u4e86\u6e08\u307f\u306a\u30890>,<fmt>,\u30d5\u30a1\u30a4\u30eb\u30bf\u30a4\u30c8\u30eb\n-----NG\n");
		sb.append("/ajax_rm?<id>\n-----OK / NG\n");
		sb.append("/ajax_title?<id>\n-----OK / NG\n");
		sb.append("/ajax_title?<id>\n-----OK <newName> / NG\n");
		sb.append("/ajax_title?<id>&<newName>\n-----OK <newName> / NG\n");
		sb.append("/ajax_move?<id>&<forder>\n-----OK / NG\n");
		sb.append("/ajax_topmove?<id>&<forder>\n-----OK / NG\n");
		sb.append("/yfetch?id=<id>\n-----OK / NG\n");
		sb.append("/<id>/movie\n-----\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u6301\u3063\u3066\u3044\u305f\u3089\u30d6\u30e9\u30a6\u30b6\u306b\u6e21\u3059\n");
		sb.append("/<id>/audio\n-----\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u6301\u3063\u3066\u3044\u305f\u3089\u97f3\u697d\u30c7\u30fc\u30bf\u306e\u307f\u30d6\u30e9\u30a6\u30b6\u306b\u6e21\u3059\n-----MP4(m4a)\u306e\u307f\u5bfe\u5fdc\n");
		sb.append("*******************\n");
		sb.append("/cachelist.json\n/templist.json\n/dirlist.json\n/flvlist.json\n");
		sb.append("*******************\n");
		return setResponseText(sb,"text/plain");
	}

	/**
	 * Like makeFlvList but reads the template named by ytc_TemplateFile2, falling back to
	 * makeFlvList, which checks its own template property first.
	 */
	private StringResource makeFlvList2() {
		initYouTubeCache(true);

		String templateFilename = System.getProperty("ytc_TemplateFile2");
		if (!templateFilename.equals("")) {
			File templateFile = new File(new File("."),templateFilename);
			if (templateFile.exists()) {
				StringResource r = makeCacheTemplateFile(templateFile);
				return r;
			} else {
				logInfo("templateFile not exists");
				return makeFlvList();
			}
		} else {
			return makeFlvList();
		}
	}

	/**
	 * Returns two brace blocks: running downloads as "id / temp file name" and then every cacheid
	 * pair; the counters put a comma after each entry but the last.
	 */
	private StringResource makeCacheDownloadingList() {
		StringBuilder sb = new StringBuilder();

		long scd = cache_downloading.size();
		long sci = cacheid.size();
		int count = 0;

		sb.append("{\n");
		if (scd > 0) {
			for (Map.Entry<String, Long> e : cache_downloading.entrySet()) {
				String id = e.getKey();
				File ft = checkTmpCacheFile(id,false);
				sb.append(id + " / ");
				if (ft != null) {
					sb.append(ft.getName());
				}
				count++;
				if (count < scd) {
					sb.append(",\n");
				}
			}
		}
		sb.append("\n}\n");
		count = 0;
		sb.append("{\n");
		if (sci > 0) {
			for (Map.Entry<String, String> e : cacheid.entrySet()) {
				sb.append(e.getKey() + "<>" + e.getValue());
				count++;
				if (count < sci) {
					sb.append(",\n");
				}
			}
		}
		sb.append("\n}\n");
		return setResponseText(new String(sb));
	}

	/**
	 * Builds the manager page after a forced scan: a table of partial files with progress and a
	 * table of finished files sorted by folder and title, unless a template file replaces it.
	 */
	private StringResource makeFlvList() {

		long st = System.currentTimeMillis();
		initYouTubeCache(true);

	    if (System.currentTimeMillis() != st) { logDebug("create makeFlvList time: " + (System.currentTimeMillis() - st) + "msec"); }
		st = System.currentTimeMillis();

		// An existing template file is sent verbatim instead of the generated page.
		String templateFilename = System.getProperty("ytc_TemplateFile");
		if (!templateFilename.equals("")) {
			File templateFile = new File(new File("."),templateFilename);
			if (templateFile.exists()) {
				StringResource r = makeCacheTemplateFile(templateFile);
				return r;
			} else {
				logInfo("templateFile not exists");
			}
		}

		StringBuilder sb = new StringBuilder();

		sb.append("<html>\n");
		sb.append("<head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
		sb.append("<meta http-equiv=\"Pragma\" content=\"no-cache\">\n");
		sb.append("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n");
		sb.append("<script type=\"text/javascript\" src=\"http://res.nimg.jp/js/lib/prototype.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"/local/youtubecache/ytcjs.js\"></script>");
		sb.append("<title>LocalYouTubeFlv</title>\n");
		sb.append("</head>\n");
		sb.append("<body>\n");

		Map<String, File> caches = allTmpCacheList;

		sb.append("<a href=\"http://www.youtube.com/\">youtbe</a> / <br>");
		sb.append("YouTube tmp cache list/" + caches.size() + "<br>\n");

		if (caches.size() != 0) {
			File cFile = null;
			Long flen = 0L,mlen = 0L;
			double sizeratio = 0;

			sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\n");
			sb.append("<tr><th>\u524a</th><!--<th>Info</th>--><th>link</th><th>id</th><th>fmt</th><th>title</th><th>ex</th><th>flag</th>");
			sb.append("<th>nowsize</th><th>maxsize</th><th>nowratio</th><!--<th>lastmod</th>--></tr>\n");

			for (String id : caches.keySet()) {
				cFile = caches.get(id);
				String[] item = getCacheFileInfo(cFile);

				flen = cFile.length();
				// The expected length comes from cache_downloading, so a partial file with no
				// running download shows 0 and "????%".
				mlen = cache_downloading.containsKey(item[1]) ? cache_downloading.get(item[1]) : 0L;
				sizeratio = ((double)flen / (double)mlen);

				sb.append("<tr>");

				sb.append(
						"<td><a href=\"javascript:void(0)\" onclick=\"ytcutiljs(this,'rm','" + item[1] + "')\">\u524a</a></td>"
				);

				sb.append("<td><a href=\"http://www.youtube.com/watch?v="+item[1]+"\">"+item[1]+"</a></td>");

				sb.append("<td>"+item[1]+"</td>");
				sb.append("<td>"+(item[2].equals("") ? "<br>" : item[2])+"</td>");
				sb.append("<td>"+item[3]+"</td>");
				sb.append("<td>"+ item[4] + "</td>");
				sb.append("<td>"+ cache_downloading.containsKey(item[1]) + "</td>");
				sb.append("<td>"+ String.format("%,d KByte",flen/1024) + "</td>");
				sb.append("<td>"+ String.format("%,d KByte",mlen/1024) + "</td>");
				sb.append("<td>"+ (mlen != 0 ? String.format("%.4f",sizeratio*100)+"%" : "????%") + "</td>" );
				sb.append("</tr>\n");
			}

			sb.append("</table>\n");
		}

		caches = allCacheList;

		sb.append("YouTube cache list/" + caches.size() + "<br>\n");

		if (caches.size() != 0) {
			sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\n");
			sb.append("<tr><th>folder</th>");

			// A header cell is added only for each of the four known markers, in configuration
			// order; other entries add no column.
			for (String item : flagManagerLinks) {
				if (item.equals("\u524a")) {
					sb.append("<th>\u524a</th>");
				} else if (item.equals("\u79fb")) {
					sb.append("<th>\u79fb</th>");
				} else if (item.equals("\u97f3")) {
					sb.append("<th>\u97f3</th>");
				} else if (item.equals("\u4fdd")) {
					sb.append("<th>\u4fdd</th>");
				}
			}

			sb.append("<th>link</th><th>id</th><th>fmt</th>");
			sb.append("<th>title</th><th>ex</th><!--<th>len</th><th>lastmod</th>--></tr>\n");

			// Rows go into a sorted set; each row begins with a comment holding folder and title,
			// so the table is ordered by folder and then title, and identical rows appear once.
			TreeSet<String> trlist = new TreeSet<String>();
			StringBuilder alist = null;

			for (String id : caches.keySet()) {
				alist = new StringBuilder();

				String[] item = getCacheFileInfo(caches.get(id));
				alist.append("<tr>");

				alist.append("<td><!--"+item[0]+"/"+item[3]+"-->"+item[0]+"<br></td>");

				for (String links : flagManagerLinks) {
					if (links.equals("\u524a")) {
					alist.append(
							"<td><a href=\"javascript:void(0)\" onclick=\"ytcutiljs(this,'rm','" + item[1] + "')\">\u524a</a></td>"
					);
					} else if (links.equals("\u79fb")) {
						alist.append(
								"<td><a href=\"javascript:void(0)\" onclick=\"ytcutiljs(this,'mv','" + item[1] + "')\">\u79fb</a></td>"
						);
					} else if (links.equals("\u97f3")) {
						if (item[4].equals(".mp4")) {
							alist.append(
								"<td><a href=\"./" + item[1] + "/audio\">\u97f3</a></td>"
							);
						} else {
							alist.append(
								"<td><br></td>"
							);
						}
					} else if (links.equals("\u4fdd")) {
						alist.append("<td><a href=\"./" + item[1] + "/movie\">\u4fdd</a></td>");
					}
				}

				alist.append("<td><a href=\"http://www.youtube.com/watch?v="+item[1]+"\">"+item[1]+"</a></td>");

				alist.append("<td>"+item[1]+"</td>");
				alist.append("<td>"+(item[2].equals("") ? "<br>" : item[2])+"</td>");
				alist.append("<td>"+item[3]+"</td>");
				alist.append("<td>"+ item[4] + "</td>");
				alist.append("</tr>\n");
				trlist.add(alist.toString());

			}

			for (String line : trlist) {
				sb.append(line);
			}
			trlist = null;

			sb.append("</table>\n");
		}

		sb.append("<hr>\n");
		sb.append("</body>\n");
		sb.append("</html>\n");

		// Once more than 50 id pairs are stored and nothing is partial or downloading, the map is
		// emptied to bound its size.
		if (cacheid.size() > 50 && allTmpCacheList.size() == 0 && cache_downloading.size() == 0) {
			cacheid.clear();
		}

		caches = null;

	    if (System.currentTimeMillis() != st) { logDebug("create makeFlvListHtml time: " + (System.currentTimeMillis() - st) + "msec"); }
		return setResponseText(sb,"text/html");
	}

	/**
	 * Reads the template with the character set found by checkCharCode, or the platform default
	 * when none matched, and returns it as HTML; a read error gives the lines read so far.
	 */
	private StringResource makeCacheTemplateFile(File filename) {

		StringBuilder sb = new StringBuilder();
		String charCode = checkCharCode(filename);
		BufferedReader br = null;

		try {
			if (charCode == null) {
				br = new BufferedReader(new FileReader(filename));
			} else {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charCode));

				// A decoded UTF-8 byte order mark is skipped; any other first character is pushed
				// back with reset.
				if (charCode.equals("UTF-8")) {
					br.mark(1);
					int bom = br.read();
					if (bom != '\uFEFF') {
						br.reset();
					}
				}
			}
			for(String read;null!=(read=br.readLine());){
				sb.append(read+"\n");
			}
		} catch (Exception e) {
			logDebug("template Exception. /" + e);
		} finally {
			CloseUtil.close(br);
		}

		return setResponseText(sb,"text/html");
	}

	/**
	 * Decodes the path and runs one ajax action; the plain "ajax" form rescans the folder and
	 * returns the full list as script assignments.
	 */
	private StringResource makeAjax(String path,HttpRequestHeader requestHeader) {

		StringBuilder sb = new StringBuilder();

		String npath = convertURLDecoder(path);
		if (path != null) {
			path = npath;
		}
		if (path.equals("ajax")) {
			initYouTubeCache(true);
			sb.append(makeAjaxCacheList());
		} else if (path.startsWith("ajax_info?")) {
			sb.append(makeAjaxCacheInfo(path.substring(path.indexOf("?")+1)));
		} else if (path.startsWith("ajax_rm?")) {
			sb.append(makeAjaxCacheRemove(path.substring(path.indexOf("?")+1)));
		} else if (path.startsWith("ajax_title?")) {
			// A path with an ampersand carries the new title, otherwise the title is fetched from
			// the watch page.
			sb.append(makeAjaxCacheTitle(path.substring(path.indexOf("?")+1),path.contains("&"),requestHeader));
		} else if (path.startsWith("ajax_move?")) {
			sb.append(moveCache(path.substring(path.indexOf("?")+1),false));
		} else if (path.startsWith("ajax_topmove?")) {
			sb.append(moveCache(path.substring(path.indexOf("?")+1),true));
		} else if (path.startsWith("ajax_status?")) {
			sb.append(makeAjaxCacheStatus(path.substring(path.indexOf("?")+1)));
		} else {
			sb.append("fail\n");
		}

		return setResponseText(sb,"text/plain");
	}

	/**
	 * Returns cache data as JSON for the four named files; the full cache lists rescan the folder
	 * first.
	 */
	private StringResource makeJson(String path) {
		StringBuilder sb = new StringBuilder();
		if (path.equals("cachelist.json")) {
			initYouTubeCache(true);
			sb.append("{\n"+makeJson_Cache()+"\n}\n");
		} else if (path.equals("templist.json")) {
			sb.append("{\n"+makeJson_tmpCache()+"\n}\n");
		} else if (path.equals("dirlist.json")) {
			sb.append("["+makeJson_folder()+"]\n");
		} else if (path.equals("flvlist.json")) {
			initYouTubeCache(true);
			sb.append("{\n");
			sb.append("\"dirList\":["+makeJson_folder()+"],\n");
			sb.append("\"tempList\":{\n"+makeJson_tmpCache()+"\n},\n");
			sb.append("\"cacheList\":{\n"+makeJson_Cache()+"\n}\n");
			sb.append("}\n");
		} else {
			sb.append("fail\n");
		}

		return setResponseText(sb,"text/plain");
	}

	/**
	 * Moves a finished file, given as "id&folder", into a known sub folder or to the top when the
	 * folder is empty; topmove only moves files that are at the top.
	 */
	private StringBuilder moveCache(String path,boolean flag) {
		StringBuilder sb = new StringBuilder();
		String[] t = path.split("&",2);

		if (t.length == 1) {
			logDebug("[moveAPI] error: not folder name error.");
			sb.append("NG\n");
			return sb;
		} else if (!allFolderList.contains(t[1]) && !t[1].equals("")) {
			logDebug("[moveAPI] error: not folder error.");
			sb.append("NG\n");
			return sb;
		}

		// Reverse priority lookup, so of several formats the last one in the priority list is
		// moved first.
		File ff = checkCacheFile(t[0],true);

		if (ff != null) {
			// Strips the quoted cache folder and the separator after it from the parent path, so
			// cache_youtube/music gives music and cache_youtube gives an empty string.
			String forder = ff.getParent().replaceFirst(cacheDirString + "[\\\\/]","").replaceFirst(cacheDirString,"");
			if (!forder.equals("") && flag) {
				logDebug("[moveAPI] error: topCache not move.");
				sb.append("NG\n");
				return sb;
			}

			// An empty folder name puts the file back in the cache folder itself.
			String movef = t[1].equals("") ? "" : t[1] + FS;
			File n = new File(cacheDir,movef + FS + ff.getName());
			if ( n.getAbsolutePath().equals(ff.getAbsolutePath()) ) {
				logDebug("[moveAPI] error: The same destination.");
				sb.append("NG\n");
				return sb;
			}
			if (!n.exists()) {
				if ( changeFileName(ff,n) ) {
					logInfo("youtube cache move." + ff.getName());
					sb.append("OK\n");
				} else {
					logDebug("[moveAPI] error: cache not move.");
					sb.append("NG\n");
				}
			} else {
				logDebug("[moveAPI] error: cacheFile exists.");
				sb.append("NG\n");
			}
		} else {
			sb.append("NG\n");
		}

		return sb;
	}

	/**
	 * Answers "OK,,ext,size,0,fmt,title" for a finished file and
	 * "OK,tmp,ext,size,expected,fmt,title" for a partial one, with expected -1 when no download is
	 * running.
	 */
	private StringBuilder makeAjaxCacheInfo(String id) {
		StringBuilder sb = new StringBuilder();

		File ff = checkCacheFile(id,false);
		File ft = checkTmpCacheFile(id,false);

		if (ff != null) {
			String[] item = getCacheFileInfo(ff);
			sb.append("OK,,"+item[4]+","+ff.length()+",0,"+item[2]+","+item[3]+"\n");
		} else if (ft != null) {
			String[] item = getCacheFileInfo(ft);
			sb.append("OK,tmp,"+item[4]+","+ft.length()+","+
					(cache_downloading.containsKey(id) ? cache_downloading.get(id) : "-1")+","+
					item[2]+","+item[3]+"\n"
			);
		} else {
			sb.append("NG\n");
		}
		return sb;
	}

	/**
	 * Deletes the finished file when one exists, otherwise the partial one.
	 */
	private StringBuilder makeAjaxCacheRemove(String id) {
		StringBuilder sb = new StringBuilder();

		File ff = checkCacheFile(id,false);
		File ft = checkTmpCacheFile(id,false);

		if (ff != null) {
			if (ff.delete()) {
				sb.append("OK\n");
				logMulti("Remove YouTube Cache: " + id);
			} else {
				logDebug("[rmAPI] error: deleate false.");
				sb.append("NG\n");
			}
		} else if (ft != null) {
			if (ft.delete()) {
				sb.append("OK\n");
				logMulti("Remove YouTube Temporary Cache: " + id);
			} else {
				logDebug("[rmAPI] error: deleate false.");
				sb.append("NG\n");
			}
		} else {
			logDebug("[rmAPI] error: not file.");
			sb.append("NG\n");
		}

		return sb;
	}

	/**
	 * Renames a file to id, format suffix, title separator and escaped title, keeping its folder
	 * and extension; the title is given after an ampersand or fetched from the watch page.
	 */
	private StringBuilder makeAjaxCacheTitle(String id,boolean rename,HttpRequestHeader requestHeader) {
		StringBuilder sb = new StringBuilder();
		boolean status = false;
		String title = "",pos = "",oname = "",fol = "";

		if (rename) {
			String[] sp = id.split("&",2);
			id = sp[0];
			title = sp[1];
		}

		File n = checkCacheFile(id,false);
		File nt = checkTmpCacheFile(id,false);

		if (n != null) {
			status = true;
		} else if (nt != null) {
			n = nt;nt = null;
			status = true;
		} else {
			logDebug("[titleAPI] error: not file.");
			sb.append("NG\n");
			return sb;
		}
		oname = n.getName();

		// The format is the text after the last format separator in the part before the title,
		// when that part exceeds 11 characters; abcdefghijkf22#Old.mp4 gives f22.
		String idf = "";
		int fi = oname.indexOf(NLPOS);
		if (fi > 0) {
			String id2 = oname.substring(0,fi);
			int fif = id2.lastIndexOf(NLFMT);
			if (fif > 0 && id2.length() > 11) {
				idf = id2.substring(fif+1);
			}
		}
		if (idf != null && !idf.equals("")) {
			idf = NLFMT + idf;
		}

		if (status && !rename) {
			title = id + idf + NLPOS + fileEscape(getYouTubeTitle(id,requestHeader));
			pos = oname.substring(oname.lastIndexOf("."));
			fol = n.getParent().replaceFirst(cacheDirString + "[\\\\/]","").replaceFirst(cacheDirString,"");
			if (!fol.equals("")) {
				fol += FS;
			}
			logMulti("YouTube Cache rename: " + title+pos);
			changeFileName(n,new File(cacheDir+FS+fol+title+pos));
			// Sets the scan time to 1 so the next non-forced scan picks up the new name.
			LastModifiedCacheForder = 1;
			sb.append("OK " + title + "\n");
		} else if (status && rename) {
			title = id + idf + NLPOS + fileEscape(title);
			pos = oname.substring(oname.lastIndexOf("."));
			fol = n.getParent().replaceFirst(cacheDirString + "[\\\\/]","").replaceFirst(cacheDirString,"");
			if (!fol.equals("")) {
				fol += FS;
			}
			logMulti("YouTube Cache rename: " + title+pos);
			changeFileName(n,new File(cacheDir+FS+fol+title+pos));
			LastModifiedCacheForder = 1;
			sb.append("OK " + title + "\n");
		}

		return sb;
	}

	/**
	 * Returns the share of the expected length written so far with one decimal, for example
	 * 5,000,000 of 20,000,000 bytes gives 25.0%.
	 */
	private StringBuilder makeAjaxCacheStatus(String id) {
		StringBuilder sb = new StringBuilder();

		File ft = checkTmpCacheFile(id,false);
		if (ft != null && cache_downloading.containsKey(id)) {
			Long flen = ft.length(),mlen = cache_downloading.get(id);
			double sizeratio = ((double)flen / (double)mlen);
			if (mlen != 0) {
				sb.append(String.format("%.1f",sizeratio*100)+"%");
			} else {
				sb.append("NG");
			}
		} else if (ft != null) {
			sb.append("NG noDownload.");
		} else {
			sb.append("NG");
		}

		return sb;
	}

	/**
	 * Lists the top folder as an empty string followed by each sub folder with forward slashes.
	 */
	private StringBuilder makeJson_folder() {
		StringBuilder sb = new StringBuilder();
		sb.append("\"\"");
		for (String path : allFolderList) {
			sb.append(", \"" + path.replaceAll("\\\\","/") + "\"");
		}
		return sb;
	}

	/**
	 * Writes each partial file as "id":["title","folder","downloading",size,expected or
	 * -1,modified seconds], separated by commas.
	 */
	private StringBuilder makeJson_tmpCache() {
		StringBuilder sb = new StringBuilder();

		Map<String, File> caches = allTmpCacheList;

		if (caches.size() != 0) {
			File cFile = null;
			int i = 0;

			for (String id : caches.keySet()) {
				cFile = caches.get(id);
				String[] item = getCacheFileInfo(cFile);

				sb.append("\""+item[1]+"\":[");
				sb.append("\""+item[3]+"\", ");
				sb.append("\""+item[0]+"\", ");
				sb.append("\""+cache_downloading.containsKey(item[1])+"\",");
				sb.append(""+cFile.length()+",");
				sb.append(""+ (cache_downloading.containsKey(item[1]) ? cache_downloading.get(item[1]) : "-1") +",");
				sb.append(""+cFile.lastModified()/1000L+"");
				sb.append("]");

				i++;
				if (i < caches.size()) {
					sb.append(",\n");
				}
			}
		}

		caches = null;
		return sb;
	}

	/**
	 * Writes each finished file as "id":["title","folder",size,modified seconds]; two formats of
	 * one id share a JSON key.
	 */
	private StringBuilder makeJson_Cache() {
		StringBuilder sb = new StringBuilder();

		Map<String, File> caches = allCacheList;

		if (caches.size() != 0) {
			File cFile = null;
			int i = 0;

			for (String id : caches.keySet()) {
				cFile = caches.get(id);
				String[] item = getCacheFileInfo(cFile);

				if (cFile != null && item != null) {
					sb.append("\""+item[1]+"\":[");
					sb.append("\""+item[3]+"\", ");
					sb.append("\""+item[0]+"\", ");
					sb.append(""+cFile.length()+",");
					sb.append(""+cFile.lastModified()/1000L+"");
					sb.append("]");

					i++;
					if (i < caches.size()) {
						sb.append(",\n");
					}
				}
			}
		}

		caches = null;
		return sb;
	}

	/**
	 * Joins "key.ext" for each finished file with spaces; the key keeps any format suffix.
	 */
	private StringBuilder makeList_Cache() {
		StringBuilder sb = new StringBuilder();

		Map<String, File> caches = allCacheList;

		if (caches.size() != 0) {
			File cFile = null;
			String fn = null;
			int i = 0;

			for (String id : caches.keySet()) {
				cFile = caches.get(id);
				fn = cFile.getName();
				sb.append(id + "." + fn.substring(fn.lastIndexOf(".")+1)+"");

				i++;
				if (i < caches.size()) {
					sb.append(" ");
				}
			}
		}

		caches = null;
		return sb;
	}
	/**
	 * Same joined list for partial files.
	 */
	private StringBuilder makeList_CacheTmp() {
		StringBuilder sb = new StringBuilder();

		Map<String, File> caches = allTmpCacheList;

		if (caches.size() != 0) {
			File cFile = null;
			String fn = null;
			int i = 0;

			for (String id : caches.keySet()) {
				cFile = caches.get(id);
				fn = cFile.getName();
				sb.append(id + "." + fn.substring(fn.lastIndexOf(".")+1)+"");

				i++;
				if (i < caches.size()) {
					sb.append(" ");
				}
			}
		}

		caches = null;
		return sb;
	}


	/**
	 * Builds script text assigning version, folder, partial, finished and plain lists for the
	 * manager page script.
	 */
	private StringBuilder makeAjaxCacheList() {

		StringBuilder sb = new StringBuilder();

		sb.append("version = \"" + EXTENSION_TITLE+" "+EXTENSION_VERSION + "\";\n");
		sb.append("dirList = [" + makeJson_folder() + "]\n");
		sb.append("tempList = {\n"+makeJson_tmpCache()+"\n};\n");
		sb.append("cacheList = {\n"+makeJson_Cache()+"\n};\n");
		sb.append("forLocalFlv = \""+makeList_Cache()+"\";\n");

		return sb;
	}



	/**
	 * Returns "unknown" when the page has no title tag, which includes the "404", "NG" and empty
	 * results of getHttpRespons.
	 */
	private String getYouTubeTitle(String id,HttpRequestHeader requestHeader) {

		String str = getHttpRespons("http://www.youtube.com/watch?v="+id,requestHeader,false);

		Pattern pat = Pattern.compile(titleMatch, Pattern.DOTALL);
		Matcher m = pat.matcher(str.replaceAll("\\r|\\n", ""));

		String title = "unknown";

		if (m.find()) {
			title = m.group(1);
		}
		return title;
	}

	/**
	 * Rebuilds the file maps from disk when forced or when the folder time is newer than at the
	 * last scan; the maps are cleared first, so lookups during a scan can miss files.
	 */
	private void initYouTubeCache(boolean flag) {

		if (flag) {LastModifiedCacheForder = 0L;}

		long lastmod = cacheDir.lastModified();

		// A missing folder reports time 0 and is created, and the scan goes on.
		if ( lastmod == 0L) {
			cacheDir.mkdir();
		} else if (lastmod <= LastModifiedCacheForder) {
			return;
		}

		LastModifiedCacheForder = lastmod;


		allTmpCacheList.clear();
		allCacheList.clear();
		allFolderList.clear();

		if (cacheDir.isDirectory()) {
			String[] list = cacheDir.list();
			for (String id : list) {
				if (id.endsWith(".mp4") || id.endsWith(".flv")) {
					if (id.startsWith(NLTMP)) {
						// Partial files are keyed without the tmp_ prefix, so tmp_abcf22#T.mp4
						// gets key abcf22, the key the download constructor looks up.
						allTmpCacheList.put(id.substring(NLTMP.length(),(id.indexOf(NLPOS)>0) ? id.indexOf(NLPOS) : id.indexOf(".")),new File(cacheDir + FS + id) );
					} else {
						allCacheList.put(id.substring(0, (id.indexOf(NLPOS)>0) ? id.indexOf(NLPOS) : id.indexOf(".")),new File(cacheDir + FS + id) );
					}
				} else {
					// Non-video entries are handed to the folder walker, which ignores anything
					// that is not a directory.
					getYouTubeCacheFileFolder(id);
				}
			}
			return;
		}
	}

	/**
	 * Records the folder path relative to the cache folder and adds its finished files, recursing
	 * into nested folders; a key already found elsewhere is replaced by the later file.
	 */
	private void getYouTubeCacheFileFolder(String f) {

		File file = new File(cacheDir + FS + f);
		ArrayList<String> allList = new ArrayList<String>();

		if (file.isDirectory()) {
			allFolderList.add(f);
			String[] list = file.list();
			for (String id : list) {
				if (id.endsWith(".mp4") || id.endsWith(".flv")) {
					// temporary files inside sub folders are ignored
					if (id.startsWith(NLTMP)) {

					} else {
						allCacheList.put(id.substring(0, (id.indexOf(NLPOS)>0) ? id.indexOf(NLPOS) : id.indexOf(".")),new File(cacheDir + FS + f + FS + id) );
					}
				} else {
					getYouTubeCacheFileFolder(f + FS + id);
				}
			}
			return;
		}
	}
	/**
	 * Splits a cache file name into {folder, id, format, title, extension}; abcdefghijkf22#My
	 * Title.mp4 gives id abcdefghijk, format 22 and title My Title, and abcdefghijkf22.mp4 gives
	 * title unknown.
	 */
	private String[] getCacheFileInfo(File ff) {
		if (ff == null) {
			return new String[]{"","","",""};
		}

		String fn = ff.getName().replaceFirst(NLTMP, "");
		String[] ids = fn.split(NLPOS,2);
		String id = "", fmt = "", title = "";

		String folder = ff.getParent().replaceFirst(cacheDirString + "[\\\\/]","").replaceFirst(cacheDirString,"")
			.replaceAll("\\\\","/");
		String posifix = fn.substring(fn.lastIndexOf("."));

		boolean fmtf = true;
		if ( ids.length == 2) {
			id = ids[0];
		} else {
			id = ids[0];
		}

		// The extension is used as a regex here, so its dot matches any character.
		id = id.replaceFirst(posifix,"");

		// Ids of 12 to 16 characters are split at the last format separator; longer ones also drop
		// any remaining extension from the format.
		if (id.length() > 16) {
			int fs = id.lastIndexOf(NLFMT);
			if (fs > 0) {
				fmt = id.substring(fs+1);
				if (fmt.length() > 2) {
					int fms = fmt.lastIndexOf(".");
					if (fms > 0) { fmt = fmt.substring(0,fms); }
				}
				id = id.substring(0, fs);
			}
		} else if (id.length() > 11) {
			int fs = id.lastIndexOf(NLFMT);
			if (fs > 0) {
				fmt = id.substring(fs+1);
				id = id.substring(0, fs);
			}
		} else {
			fmtf = false;
		}
		// A title exists only when the name is longer than id, extension and format suffix
		// together; for the 27-character example that sum is 18, and the title is cut from index
		// 15 to 23.
		if (fn.length() > id.length() + posifix.length() + ((fmtf) ? fmt.length() + NLFMT.length() : 0)) {
			title = fn.substring(id.length() + NLPOS.length() + ((!fmt.equals("")) ? fmt.length() + NLFMT.length() : 0), fn.length() - posifix.length());
		} else {
			title = "unknown";
		}

		return new String[]{folder,id,fmt,title,posifix};
	}




	/**
	 * Parses "bytes start-end/total" from a 206 reply.
	 */
	private static final Pattern CONTENT_RANGE_VALUE_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");


	/**
	 * Fields from here on belong to one download instance and are set by the four-argument
	 * constructor and the transfer callbacks.
	 */
	private FileChannel cache_fileChannel = null;
	private String cache_id = "";
	private String cache_title = "";
	private String cache_fmt = "";
	private String cache_logname = "";
	private HttpRequestHeader cache_requestHeader = null;
	private boolean cache_errorStatus = false;
	private boolean cache_partial = false;
	/**
	 * True when another download of the same id was already running; such an instance only streams
	 * and writes nothing.
	 */
	private boolean cache_dupconnect = false;
	private long cache_contentLength = 0;
	/**
	 * Bytes already in the file, which is also the write position for the next received chunk.
	 */
	private long cache_tmpSize = 0;
	private Resource cache_resource = null;

	private File cache_file = null;
	private InputStream cache_inputStream = null;

	private String cache_posifix = "";
	private FileOutputStream cache_fileOutputStream = null;


	/**
	 * Prepares one download: builds the file name parts and a resource that reports its transfer
	 * here, and resumes an existing partial file when another download of the id runs or the
	 * resumeDownload property is true.
	 */
	public YouTubeCacheExtension(HttpRequestHeader requestHeader,String id,String title,String fmt) throws IOException {
		cache_id = id;
		// The parts get their separators only when present, so format 22 and title T give f22 and
		// #T, and empty inputs give empty strings.
		cache_fmt = (fmt != null && !fmt.equals("") ? NLFMT : "") + fmt;
		cache_title = (title != null && !title.equals("") ? NLPOS : "") + title;
		cache_requestHeader = requestHeader;
		cache_fileChannel = null;
		cache_errorStatus = false;
		cache_partial = false;
		cache_dupconnect = cache_downloading.containsKey(id);
		cache_contentLength = 0;
		cache_tmpSize = 0;
		cache_resource = Resource.get(Resource.Type.URL, cache_requestHeader.getURI());
		cache_inputStream = null;
		cache_fileOutputStream = null;
		cache_posifix = "";
		cache_resource.addTransferListener(this);

		cache_file = null;
		if (allTmpCacheList.containsKey(cache_id+cache_fmt)) {
			cache_file = allTmpCacheList.get(cache_id+cache_fmt);

			cache_tmpSize = cache_file.length();
			if (cache_tmpSize != 0 && (cache_dupconnect || Boolean.getBoolean("resumeDownload"))) {
				// A partial file of 3,000,000 bytes asks the server for "bytes=3000000-"; the file
				// is opened so its first part can be replayed to the browser.
				cache_requestHeader.setMessageHeader("Range","bytes=" + cache_tmpSize + "-");
				cache_inputStream = new BufferedInputStream(new FileInputStream(cache_file));
				cache_partial = true;
			}
		}
	}

	private Resource getResource() throws IOException {
		cache_resource.setResponseHeader("Cache-Control", "no-cache");
		return cache_resource;
	}

	/**
	 * Decides from the response whether and how to cache: sets the extension and file, reads the
	 * expected length, handles range and error codes, checks disk space, opens the output and
	 * registers the download.
	 */
	public void onResponseHeader(HttpResponseHeader responseHeader) {


		String contenttype = responseHeader.getMessageHeader("Content-Type");
		// Only an x-flv content type gives flv; every other type is saved as mp4.
		if ( contenttype != null && contenttype.endsWith("x-flv") ) {
			cache_posifix = ".flv";
		} else {
			cache_posifix = ".mp4";
		}


		if (!cache_partial) {
			cache_file = new File( cacheDir + FS, NLTMP+cache_id+cache_fmt+cache_title+cache_posifix );
		}

		cache_logname = cache_file.getName().replaceFirst("^" + NLTMP ,"");

		cache_contentLength = responseHeader.getContentLength();

		// Without a positive length the response is passed on but not cached.
		if (cache_contentLength <= 0) {
			cache_errorStatus = true;
		}

		int statusCode = responseHeader.getStatusCode();
		if (statusCode == 206) {
			String rangeValue = responseHeader.getMessageHeader("Content-Range");
			Matcher m = CONTENT_RANGE_VALUE_PATTERN.matcher(rangeValue);
			if (m.find()) {
				if (Integer.parseInt(m.group(2)) + 1 == Integer.parseInt(m.group(3))) {
				}

				// For "bytes 3000000-9999999/10000000" the total becomes 10,000,000 and writing
				// continues at 3,000,000.
				cache_contentLength = Long.parseLong(m.group(3));
				cache_tmpSize = Integer.parseInt(m.group(1));
				cache_partial = true;


			}
			// present the partial response to the browser as a full one
			responseHeader.setStatusCode(200,"OK");
			responseHeader.removeMessageHeader("Content-Range");
			responseHeader.removeMessageHeader("Accept-Range");
			responseHeader.setContentLength(cache_contentLength);
		} else if (statusCode == 416) {
			try {
				CloseUtil.close(cache_inputStream);
			} catch(Exception e) {
			}
			cache_errorStatus = true;
		} else if (statusCode == 302 || statusCode == 301) {
			CloseUtil.close(cache_inputStream);
			cache_errorStatus = true;
			logWindow("no youtube cache found: Moved Temporarily (" + statusCode + ").");
			logWindow("Moved Location header: " + responseHeader.getMessageHeader("Location"));

		} else if (statusCode == 200 && cache_partial) {
			// the range was ignored and the whole body comes: the cache file starts again
			CloseUtil.close(cache_inputStream);
			cache_partial = false;
			cache_tmpSize = 0;
		} else if (statusCode != 200) {
			CloseUtil.close(cache_inputStream);
			cache_errorStatus = true;

		}



		long freeSize = DiskFreeSpace.get(cacheDir);
		// needFreeSpace is in megabytes, default 100, and 0 turns the check off; otherwise free
		// space must reach it and also the remaining bytes plus 100 KiB, 7,102,400 bytes in the
		// example above.
		long needSize = Long.getLong("needFreeSpace", 100L) * 1024 * 1024;
		if ( needSize != 0 && (freeSize < needSize || freeSize < cache_contentLength - cache_tmpSize + 100 * 1024) ) {
			logMulti(String.format("\u6b8b\u308a\u5bb9\u91cf\u304c %,d \u30d0\u30a4\u30c8\u306a\u306e\u3067\u30ad\u30e3\u30c3\u30b7\u30e5\u3057\u307e\u305b\u3093\u3002", freeSize));
			cache_errorStatus = true;
		}

		try {
			if (!cache_errorStatus && !cache_dupconnect) {
				// The file is appended to when resuming and truncated when starting over.
				cache_fileOutputStream = new FileOutputStream(cache_file, cache_partial);
				cache_fileChannel = cache_fileOutputStream.getChannel();
			}
		} catch (IOException e) {
			cache_errorStatus = true;
		} catch (Exception e) {
			cache_errorStatus = true;
		}

		logWindow("movieType: /Content-Type: " + contenttype +(cache_partial ? " /FileContentLength: " + cache_file.length() + " byte" : "") + " /ContentLength: " + cache_contentLength + " byte");

		if (!cache_errorStatus) {
			if (cache_dupconnect) {
				logMulti("dup Connection youtube download found: " + cache_logname);
			} else if (cache_partial) {
				logWindow("Partial: /FileContentLength: " + String.format("%,d KByte",cache_file.length() / 1024) +" /ContentLength: " + String.format("%,d KByte",cache_contentLength / 1024)+ " /dup: " + cache_dupconnect);
				logMulti("Partial youtube download found: " + cache_logname);
			} else if (!cache_errorStatus) {
				logWindow("nocache: /ContentLength: " + String.format("%,dK Byte",cache_contentLength / 1024) + " /dup: " + cache_dupconnect);
				logMulti("no youtube cache found: " + cache_logname);
			}
		}

		// Registering the expected length marks the id as downloading for duplicate detection and
		// progress displays.
		if (!cache_errorStatus && !cache_dupconnect) {
			cache_downloading.put(cache_id,cache_contentLength);
		}
	}

	/**
	 * Sends the first cache_tmpSize bytes of the partial file to the browser before the server's
	 * remaining range, so the browser sees one full body.
	 */
	public void onTransferBegin(OutputStream bout) {
		// send the already cached part to the browser before the remaining range
		if (cache_partial && cache_inputStream != null) {
			try {
				int len = 0, rest = (int) cache_tmpSize;
				byte[] buf = new byte[32 * 1024];
				while ((len = cache_inputStream.read(buf)) != -1 && rest > 0) {
					try {
						bout.write(buf, 0, (len < rest) ? len : rest);
					} catch (IOException e) {
						cache_errorStatus = true;
					}
					rest -= len;
				}
			} catch (IOException e) {
				cache_errorStatus = true;
			} finally {
				if (!CloseUtil.close(cache_inputStream)) {
					cache_errorStatus = true;
				}
			}
		}
	}

	/**
	 * Each chunk is written at the current end of the cached part and the position advanced,
	 * matching the order the server sends.
	 */
	public void onTransferring(byte[] buf, int length) {
		if (!cache_errorStatus && cache_fileChannel != null) {
			try {
				cache_fileChannel.write(ByteBuffer.wrap(buf, 0, length), cache_tmpSize);
				cache_tmpSize += length;
			} catch (IOException e) {
				cache_errorStatus = true;
			}
		}
	}

	/**
	 * Ends a download: drops its registration, cuts an unfinished file to the bytes written so it
	 * can be resumed, closes it, and renames a completed error-free file to its final name without
	 * the tmp_ prefix.
	 */
	public void onTransferEnd(boolean completed) {

		// A duplicate owns no file and no registration, so it leaves the running download
		// untouched.
		if (cache_dupconnect) {
			return;
		}

		cache_downloading.remove(cache_id);

		cache_requestHeader = null;
		cache_resource = null;
		cache_inputStream = null;
		try {
			if (!completed && cache_fileChannel != null) {
				cache_fileChannel.truncate(cache_tmpSize);
			}
		} catch (IOException e) {
		}
		try {
			if (cache_fileOutputStream != null) {
				cache_fileOutputStream.close();
			}
			cache_fileOutputStream = null;
		} catch (IOException e) {
		}
		if (completed) {
			if (!cache_errorStatus) {
				changeFileName(cache_file,new File(cacheDir+FS,cache_id+cache_fmt+cache_title+cache_posifix));
				logMulti("youtube cache completed: " + cache_logname);
			}
			cache_fileChannel = null;
			cache_file = null;
		} else {
			logMulti("youtube cache suspended: " + cache_logname);
			cache_file = null;
			cache_fileChannel = null;
		}
	}


	/**
	 * Background body started by makeyFetch: requests the stream URL through this proxy itself and
	 * discards the bytes into the null device, so the proxied request is cached by the normal
	 * processor path.
	 */
	@Override
	public void run() {
		FileOutputStream fout = null;
		try {
			URL url = new URL(cache_requestHeader.getURI());
			cache_requestHeader.setMessageHeader("Host", url.getHost());

			fout = new FileOutputStream(new File(File.separatorChar == '\\' ? "NUL" : "/dev/null"));

			final URLResource r = new URLResource(cache_requestHeader.getURI());
			r.setFollowRedirects(true);
			try {
				// When URLResource has no setProxyMyself, the proxy is set to localhost on the
				// listenPort property.
				r.setProxyMyself();
			} catch (NoSuchMethodError e) {
				r.setProxy("localhost",Integer.getInteger("listenPort"));
			}
			r.transferTo(null, fout, cache_requestHeader, null);
		} catch (IOException e) {
		} finally {
			CloseUtil.close(fout);
		}
		fout = null;
	}

	/**
	 * Extracts the audio track of a cached mp4 with the MP4Box program into a fresh temporary file
	 * and returns it as a download.
	 */
	private Resource mp4box(String id,String cachePath,String title,HttpRequestHeader requestHeader) {
		String tmpdir = System.getProperty("java.io.tmpdir");
		String userAgent = requestHeader.getMessageHeader("User-Agent");

		File audioFile = null;
		int i = 0;
		// Counts up from nlAudioExtractor1 until a name is free in the temporary directory.
		do {
			audioFile = new File(tmpdir, "nlAudioExtractor" + (++i));
		} while (audioFile.exists());
		String audioPath = audioFile.getAbsolutePath();

		String[] preArgs = {
				"MP4Box",
				cachePath,
				"-info"
		};

		BufferedReader preInputReader = execCommand(preArgs);
		if (preInputReader == null) {
			return StringResource.getNotFound();
		}
		String tmpTrackNum = "2";
		String trackNum = "2";
		String infoLine = "";
		try {
			while ((infoLine = preInputReader.readLine()) != null) {
				// "Track # 1 ..." puts the digit at index 8; the track number seen last before an
				// "Audio Stream" line is chosen, with 2 when none is found; only single-digit
				// numbers are read.
				if (infoLine.indexOf("Track #") == 0) {
					tmpTrackNum = infoLine.substring(8, 9);
				} else if (infoLine.indexOf("Audio Stream") != -1) {
					trackNum = tmpTrackNum;
				}
			}
		} catch (IOException e) { }

		String[] args = {
			"MP4Box",
			cachePath,
			"-single",
			trackNum,
			"-out",
			audioPath
		};

		execCommand(args);
		// The output is looked for as the given path plus .mp4 and otherwise with a _track<n>
		// suffix.
		audioFile = new File(audioPath + ".mp4");
		if (!audioFile.exists()) {
			audioFile = new File(audioPath + "_track" + trackNum + ".mp4");
		}

		audioPath = audioFile.getAbsolutePath();

		StringBuilder sb = new StringBuilder();
		for (String s : args) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			if (s.contains(" ")) {
				sb.append('"');
			}
			sb.append(s);
			if (s.contains(" ")) {
				sb.append('"');
			}
		}
		String commandLine = sb.toString();

		return createAudioResource(audioFile, userAgent, id, title, commandLine);
	}

	/**
	 * Returns the audio file as a temporary file resource with a download name, or deletes it and
	 * answers not found when it is empty or cannot be opened.
	 */
	private Resource createAudioResource(File audioFile, String userAgent, String id, String title, String commandLine) {
		String contentType = "audio/m4a";

		if (audioFile.length() > 0) {
			try {
				Resource r = new TemporaryFileResource(audioFile);
				r.setResponseHeader("Content-Type", contentType);
				setContentDisposition(r, userAgent, id, title);
				return r;
			} catch (IOException e) {
			}
		}

		audioFile.delete();
		return StringResource.getNotFound();
	}

	/**
	 * Runs the command, waits for it and returns its standard output as a reader over the captured
	 * text; a start failure gives null, and an interrupt returns what was read.
	 */
	private BufferedReader execCommand(String[] args) {
		StringBuilder sb = new StringBuilder();
		for (String s : args) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			if (s.contains(" ")) {
				sb.append('"');
			}
			sb.append(s);
			if (s.contains(" ")) {
				sb.append('"');
			}
		}
		String commandLine = sb.toString();

		sb.delete(0, sb.length());

		Process proc = null;
		BufferedReader in = null;
		try {
			proc = Runtime.getRuntime().exec(args);

			in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			proc.waitFor();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
		} finally {
			if (proc != null) {
				CloseUtil.close(in);
				CloseUtil.close(proc.getOutputStream());
				CloseUtil.close(proc.getErrorStream());
				proc.destroy();
			}
		}
		String commandOut = sb.toString();

		return new BufferedReader(new StringReader(commandOut));
	}

	/**
	 * Sets the attachment name; by default it is the given name unchanged, and with
	 * useDownloadCacheName the title plus .m4a is used with a header encoding chosen from the user
	 * agent, except for Safari agents that are not Chrome, which keep the given name.
	 */
	public static void setContentDisposition(Resource r, String userAgent, String downloadName, String title) {
		String ext = ".m4a";
		if (Boolean.getBoolean("useDownloadCacheName") && userAgent != null) {
			if (!userAgent.contains("MSIE") && !userAgent.contains("Chrome")) {
				if (!userAgent.contains("Safari")) {
					r.setHeaderEncode("UTF-8");
					downloadName = title + ext;
				}
			} else {
				r.setHeaderEncode("MS932");
				if (!ext.equals(".mp3")) {
					downloadName = title + ext;
				}
			}
		}
		r.setResponseHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
	}

	private String convertUnixtime(String time,Integer type) {
		return convertUnixtime(parseStringLong(time),type);
	}
	private String convertUnixtime(Long time) {
		return convertUnixtime(time,1);
	}
	/**
	 * Formats seconds since the epoch; a null or non-positive time uses now, type 0 or null gives
	 * the full date, 1 a two-digit year, anything else only the time.
	 */
	private String convertUnixtime(Long time,Integer type) {
		SimpleDateFormat sdf1 = null;
		if (type == null || type == 0) {
			sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		} else if (type == 1){
			sdf1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		} else {
			sdf1 = new SimpleDateFormat("HH:mm:ss");
		}

		Date date = new Date();
		if ( time != null && time > 0 ) {
			date = new Date(time * 1000L);
		}
		return sdf1.format(date);
	}

	private String convertURLDecoder(String word) {
		return convertURLDecoder(word,"UTF-8");
	}
	/**
	 * Returns null when the encoding name is not supported.
	 */
	private String convertURLDecoder(String word,String enc) {
		String str = null;
		try {
			str = URLDecoder.decode(word,enc);
		} catch (UnsupportedEncodingException e) {
			str = null;
		}
		return str;
	}

	private String convertURLEncoder(String word) {
		return convertURLEncoder(word,"UTF-8");
	}
	private String convertURLEncoder(String word,String enc) {
		String str = null;
		try {
			str = URLEncoder.encode(word,enc);
		} catch (UnsupportedEncodingException e) {
			str = null;
		}
		return str;
	}

	/**
	 * Each parse helper returns 0 for text that is not a number.
	 */
	private int parseStringInt(String word) {
		int n = 0;
		try {
			n = Integer.parseInt(word);
		} catch (NumberFormatException e) {
			n = 0;
		}
		return n;
	}
	private Integer parseStringInteger(String word) {
		Integer n = 0;
		try {
			n = Integer.parseInt(word);
		} catch (NumberFormatException e) {
			n = 0;
		}
		return n;
	}

	private Long parseStringLong(String word) {
		long l = 0;
		try {
			l = Long.parseLong(word);
		} catch (NumberFormatException e) {
			l = 0L;
		}
		return l;
	}

	/**
	 * Fetches a page with browser-like headers and the client's cookie, optionally through this
	 * proxy, and returns the UTF-8 body, "404", "NG" for other non-200 codes, or an empty string
	 * on any exception.
	 */
	private String getHttpRespons(String url,HttpRequestHeader requestHeader,Boolean nlflag) {
		try {
			URLResource r = new URLResource(url);
			r.setFollowRedirects(true);

			HttpRequestHeader header = new HttpRequestHeader("GET " + url + " HTTP/1.0\r\n\r\n");
			header.setMessageHeader("Accept", "*/*");
			header.setMessageHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; ja; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 (.NET CLR 3.5.30729)");
			header.setMessageHeader("Connection", "Keep-Alive");
			header.setMessageHeader("Pragma", "no-cache");
			header.setMessageHeader("Cookie", requestHeader.getMessageHeader("Cookie"));

			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			if (nlflag) {
				try {
					r.setProxyMyself();
				} catch (NoSuchMethodError e) {
					r.setProxy("localhost",Integer.getInteger("listenPort"));
				}
			}
			r.transferTo(null, bout, header, null);
			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			// The response header is parsed from the front of the buffered bytes, leaving the
			// stream at the body, which is then read in one piece.
			HttpResponseHeader responseHeader = new HttpResponseHeader(bin);
			byte[] bcontent = new byte[bin.available()];
			bin.read(bcontent, 0, bin.available());
			if (responseHeader.getStatusCode() == 404) {
				logWindow("getHttpRespons: " + url + " [404] @"+nlflag);
				return "404";
			} else if (responseHeader.getStatusCode() != 200 ) {
				logWindow("getHttpRespons: " + url + " [NG] @"+nlflag);
				return "NG";
			}
			logWindow("getHttpRespons: " + url + " @"+nlflag);
			return new String(bcontent, "utf-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Overwrites the id list file in UTF-8, creating the list folder first; write errors are
	 * ignored.
	 */
	private void fileWriter(String str) {
		new File("list").mkdir();
		OutputStreamWriter fw = null;
		try {
			fw = new OutputStreamWriter(new FileOutputStream(YCIdFile ,false),"UTF8");
			fw.write(str);
		} catch (IOException e) {
			return;
		} finally {
			CloseUtil.close(fw);
		}
		return;
	}
	/**
	 * Detects the template encoding from its first 255 bytes: a UTF-8 byte order mark wins,
	 * otherwise the first of three character sets in which the text starts with the fixed marker
	 * comment line; null means none matched.
	 */
	private String checkCharCode(File file) {
		final String CHARTEST_LINE = "<!-- \u3088\u3046\u3064\u3079\u30ad\u30e3\u30c3\u30b7\u30e5 -->";
		final String[] charSet = {"MS932", "UTF-8", "EUC-JP"};
		byte[] bBuf = new byte[256];
		int index = 0;
		BufferedInputStream bin = null;
		String charCode = null;
		try {
			bin = new BufferedInputStream(new FileInputStream(file));
			while ((index += bin.read(bBuf, index, 255 - index)) != -1
					&& index < 255);
			// UTF-8 byte order mark
			if (bBuf[0] == (byte) 0xEF
					&& bBuf[1] == (byte) 0xBB && bBuf[2] == (byte) 0xBF) {
				charCode = "UTF-8";
			} else {
				// The marker must be the first text of the file in that character set, so a
				// template without it is read with the platform default.
				for (String testCode : charSet) {
					String testString = new String(bBuf,testCode);
					if (testString.startsWith(CHARTEST_LINE)) {
						charCode = testCode;
						break;
					}
				}
			}
		} catch (IOException e) {
			return charCode;
		} finally {
			CloseUtil.close(bin);
		}
		return charCode;
	}


}
