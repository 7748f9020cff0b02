/*
 * Builds the local database from a gzip-compressed XML asset for one requested language, streaming
 * it with a pull parser and inserting each category, object and media entry when its closing tag
 * is reached. A stack of open entries gives each entry its nesting depth and tells every child tag
 * which entry it fills. Tags with a lang attribute are kept only for the requested language, while
 * tags without one carry language-neutral data such as icons, coordinates, dates and media URLs.
 * After each insert, the entry's images, audio, itinerary KML and RSS feed are queued on a fixed
 * thread pool, with a shared set that keeps the same asset from being queued twice. The method
 * then waits for the pool to drain while reporting splash-screen progress, and records the total
 * time.
 */
package com.fenlara.lib.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.fenlara.lib.SplashScreen;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.util.Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Only static members; generate drives the parse and queues work, and the other methods either
 * serve it or rewrite image URLs to a requested pixel size.
 */
public class DbGenerator {

    private static final String TAG = "DbGenerator";

    /**
     * Tag names are matched case-insensitively. LANGCONTAINER wraps the LANGITEM entries, and one
     * of them must equal the requested language before any content tag is read.
     */
    private static final String LANGCONTAINER = "languagesBackoffice";
    private static final String LANGITEM = "languageBackoffice";
    private static final String CATEGORY = "category";
    private static final String OBJECT = "object";
    private static final String CITY = "city";
    private static final String APARENT = "parentKey";
    private static final String STYLEID = "styleId";

    /**
     * Text fields. These are read only when the tag's lang attribute equals the requested
     * language.
     */
    private static final String TITLE = "title";
    private static final String SUMMARY = "summary";
    private static final String URL = "url";
    private static final String DESCRIPTION = "content";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String PRICE = "price";
    private static final String HOURS = "hours";
    private static final String MORE = "more";
    private static final String RSS = "rss";
    private static final String EMAIL = "email";
    private static final String PHONE = "telephone";

    /**
     * full and square appear both under an icon and under a media entry; the enclosing context
     * decides which fields they fill.
     */
    private static final String STYLE = "style";
    private static final String IMAGES = "images";
    private static final String AUDIOS = "audios";
    private static final String VIDEOS = "videos";
    private static final String CAPTION = "caption";
    private static final String AITEMTYPE = "type";
    private static final String AKEY = "key";
    private static final String ALANG = "lang";
    private static final String AEXTENSION = "extension";
    private static final String ACTYPE = "contentType";
    private static final String ADURATION = "duration";
    private static final String ALISTTYPE = "listtype";
    private static final String ATHUMB = "thumb";
    private static final String MEDIA = "media";
    private static final String MEDIAFULL = "full";
    private static final String MEDIASQUARE = "square";

    private static final String ICON = "icon";
    private static final String ICONMAP = "map";
    private static final String ICONFULL = "full";
    private static final String ICONSQUARE = "square";
    private static final String BANNER = "banner";
    private static final String ITINERARY = "itinerary";

    private static final String RATING = "rating";

    /**
     * Language-neutral object fields; the three dates go through BaseItem.parseDate.
     */
    private static final String SDATE = "startDate";
    private static final String EDATE = "endDate";
    private static final String EXPIRATIONDATE = "expirationDate";
    private static final String COUNTRY = "country";
    private static final String ZIPCODE = "zipcode";
    private static final String STREET = "street";

    /**
     * Asset kinds stored as map values in download to choose which runnable gets queued.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_KML = 2;
    private static final int TYPE_AUDIO = 3;
    private static final int TYPE_RSS = 4;

    /**
     * Pixel sizes written into density-aware image URLs as the =s suffix.
     */
    private static final int SIZE_ICONFULL = 320;
    private static final int SIZE_ICONSQUARE = 150;
    public static final int SIZE_ICONMAP = 72;
    private static final int SIZE_BANNER = 320;
    private static final int SIZE_IMAGETHUMB = 150;
    private static final int SIZE_IMAGEFULL = 640;

    /**
     * Extensions accepted by isImage; any other type leaves a URL untouched in sizeAwareUrl.
     */
    public static final String IMG_JPEG = "jpeg";
    public static final String IMG_JPG = "jpg";
    public static final String IMG_PNG = "png";

    private static final int PLACE_TYPE = 0;
    private static final int EVENT_TYPE = 1;
    private static final int ITEM_TYPE = 2;
    private static final int LINK_TYPE = 3;

    /**
     * Worker count of the download pool, so at most five assets are fetched at once.
     */
    private static final int IMAGES_NTHREDS = 5;
    
    /**
     * Raised when the language list in the data has no entry equal to the requested language.
     */
    public static class UnsupportedLanguageException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public UnsupportedLanguageException(String msg ){
			super(msg);
		}
	}

    /**
     * Parses the bundled xml data for the given language into the database.
     *
     * @param db writable database
     * @throws UnsupportedLanguageException
     */
    public static void generate(Context context, String lang, SQLiteDatabase db)
			throws UnsupportedLanguageException {

    	long startTime = System.currentTimeMillis();
    	// Progress is reported only when the caller is the splash screen.
    	SplashScreen splashScreenContext = null;
    	if(context instanceof SplashScreen){
    		splashScreenContext = (SplashScreen)context;
    	}    	
        InputStream data = null;
        AssetManager assetManager = context.getAssets();
        try {
            // A failure here is only logged, and data stays null.
            data = new GZIPInputStream(assetManager.open("xmldata"));
        } catch (IOException e) {
            Log.e(TAG, "Error uncompressing xml: " + e.getMessage());
        }

        // Open entries in document order: a Category or Item while its tag is open, and a Media
        // inside a media list or a style. Child tags fill the last element.
        LinkedList<Object> stack = new LinkedList<Object>();
        // Gates each download call below; this method never changes it.
        boolean downloadAssets = true;
        ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(IMAGES_NTHREDS);
        // Keys already queued, shared across all entries: URL strings, or a Category object for
        // its feed. A repeated icon URL is therefore fetched once.
        Set<Object> downloaded = new HashSet<Object>();
        
        try {
        	XmlPullParser parser = Xml.newPullParser();
            parser.setInput(data, null);       
            int eventType = parser.getEventType();
            
            // Running count of categories and objects, which gives each one a 1-based position in
            // document order.
            int itemcounter = 0;
            // Media type of the open images, audios or videos list in the requested language. It
            // is null outside such a list, and only a media tag inside one becomes a Media entry.
            String currentmedia = null;
            boolean gotLanguage = false;
            // isIcon and isItinerary mark that the parser is inside an icon or itinerary element,
            // so their child tags are read as icon sizes or as the itinerary URL.
            boolean isIcon = false;
            boolean isItinerary = false;
            int loops = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	loops++;
            	// The splash screen gets a refresh every 100 parser events.
            	if(splashScreenContext != null && (loops % 100 == 0)){
            		SplashScreen.update();
            	}            	
            	String name;
            	switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        Log.d(TAG, "Start Document");
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Until the language matches, every other tag is skipped. nextText
                        // consumes the language value, so later branches never see it.
                        if(!gotLanguage){
                            if (name.equalsIgnoreCase(LANGITEM)) {
                            	String cLang = parser.nextText();
                                Log.d(TAG, "Got lang: " + cLang + ", requested: " + lang);
                                if(cLang.equalsIgnoreCase(lang)){
                                    gotLanguage = true;
                                }
                            }
                        } else if (name.equalsIgnoreCase(CATEGORY)
                                || name.equalsIgnoreCase(OBJECT)) {

                            BaseItem object;
                            if (name.equalsIgnoreCase(CATEGORY)){
                                object = new Category();
                            }else{
                                object = new Item();
                            }
                            // Depth is the number of entries still open around this one. A
                            // top-level category gets 0 and an object inside it gets 1.
                            object.depth = stack.size();
                            object.key = parser.getAttributeValue(null, AKEY);
                            object.parent = parser.getAttributeValue(null, APARENT);
                            object.position = ++itemcounter;

                            // compactType parses the type attribute with Integer.parseInt. A
                            // missing or non-numeric value throws, which ends the whole parse
                            // through the outer catch.
                            object.type = compactType(
                                    parser.getAttributeValue(null, ALISTTYPE),
                                    parser.getAttributeValue(null, AITEMTYPE));

                            stack.addLast(object);
                        } else if (currentmedia != null && name.equalsIgnoreCase(MEDIA)) {

                            // The Media takes the key of the enclosing entry and raises that
                            // entry's image, audio or video count, so the parent row records how
                            // many media it owns.
                            Media media = new Media();
                            media.type = currentmedia;
                            BaseItem parentitem = (BaseItem) stack.getLast();
                            media.key = parentitem.key;

                            if(media.type.equals("image")){
                                parentitem.nimages++;
                            }
                            if(media.type.equals("audio")){
                                parentitem.naudios++;
                            }
                            if(media.type.equals("video")){
                                parentitem.nvideos++;
                            }

                            stack.addLast(media);
                        } else if (name.equalsIgnoreCase(STYLE)) {

                            // A style becomes an image Media that is never inserted. Only its URL
                            // matters, and it is queued for download when the style closes.
                            Media media = new Media();
                            media.type = "image";
                            stack.addLast(media);
                        } else if(stack.size()>0){
                        	// Remaining tags are fields of the top entry. The lang attribute
                        	// separates translated text from language-neutral data, and tags in
                        	// other languages match neither branch.
                        	String cLang = parser.getAttributeValue(null, ALANG);

                        	Object currentobj = stack.getLast();

                        	if(cLang!=null && cLang.equalsIgnoreCase(lang)){

                        		// Opening a media list in the requested language arms the MEDIA
                        		// branch above until the matching end tag clears it.
                        		if (name.equalsIgnoreCase(IMAGES)) {
                        			currentmedia = "image";
                        		} else if (name.equalsIgnoreCase(AUDIOS)) {
                        			currentmedia = "audio";
                        		} else if (name.equalsIgnoreCase(VIDEOS)) {
                        			currentmedia = "video";
                        		}

                        		// Title and summary apply to both kinds; the checks below add the
                        		// fields specific to each kind.
                        		if(currentobj instanceof BaseItem){ // category, object
                        			BaseItem current = (BaseItem) currentobj;
                            		 if(name.equalsIgnoreCase(TITLE)){
                                		 current.title = parser.nextText();
                                	 }else if(name.equalsIgnoreCase(SUMMARY)){
                                		 current.summary = parser.nextText();
                                	 }
                                	 if(currentobj instanceof Category){ // category
                                		 Category currentCat = (Category) currentobj;
                                		 if(name.equalsIgnoreCase(RSS)){
                                      		 currentCat.url = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(DESCRIPTION)){
                                			 currentCat.description = parser.nextText();
                                		 }
                                	 }else if(currentobj instanceof Item){ // object
                                		 Item currentItem = (Item) currentobj;
                                		 if(name.equalsIgnoreCase(URL)){
                                      		 currentItem.url = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(DESCRIPTION)){
                                			 currentItem.description = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(PRICE)){
                                			 currentItem.price = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(HOURS)){
                                			 currentItem.hours = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(STREET)){
                                			 currentItem.street = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(CITY)){
                                			 currentItem.city = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(COUNTRY)){
                                			 currentItem.country = parser.nextText();
                                		 }else if(name.equalsIgnoreCase(MORE)){
                                			 currentItem.more = parser.nextText();
                                		 }
                                	 }
                        		 }
                        	}else if(cLang==null){
                        		// Tags without a lang attribute carry shared data. Icon children
                        		// are checked before the category and object fields, so they take
                        		// precedence while isIcon is set.
                        		if(currentobj instanceof BaseItem){ // category, object
                        			BaseItem current = (BaseItem) currentobj;
                        			if(name.equalsIgnoreCase(ICON)){
                           		 		isIcon = true;
                           		 	}else if(name.equalsIgnoreCase(STYLEID)){
                           		 		current.style = parser.nextText();
                           		 	}else if(isIcon){
                           		 		// The extension attribute is read while the parser is
                           		 		// still on the start tag, because nextText moves past it.
                           		 		String ext = parser.getAttributeValue(null, AEXTENSION);
                           		 		if(name.equalsIgnoreCase(ICONFULL)){
                           		 			// The full icon is always requested as jpg and the map
                           		 			// icon as png, while the square icon keeps the
                           		 			// extension from its attribute.
                           		 			current.iconFull = sizeAwareUrl(context, parser.nextText(),
                           		 					SIZE_ICONFULL, IMG_JPG);
                           		 		}if(name.equalsIgnoreCase(ICONSQUARE)){
                           		 			current.iconSquare = sizeAwareUrl(context, parser.nextText(),
                           		 					SIZE_ICONSQUARE, ext);
                           		 		}if(name.equalsIgnoreCase(ICONMAP)){
                           		 			current.iconMap = sizeAwareUrl(context, parser.nextText(),
                           		 					SIZE_ICONMAP, IMG_PNG);
                           		 		}
                           		 	}else if(currentobj instanceof Category){ // category
                                		 Category currentCat = (Category) currentobj;
                                		 if(name.equalsIgnoreCase(BANNER)){
                           		 			currentCat.banner = sizeAwareUrl(context, parser.nextText(),
                           		 					SIZE_BANNER, IMG_JPG);
                           		 		} else if(name.equalsIgnoreCase(ITINERARY)){
                                			 // Inside an itinerary element, the next child tag's
                                			 // text becomes the category's itinerary URL. download
                                			 // later hands that URL to the KML runnable.
                                			 isItinerary = true;
                                		 } else if(isItinerary){
                                			 currentCat.itinerary = parser.nextText();
                                		 }
                                	 }else if(currentobj instanceof Item){ // object
                                		 Item currentItem = (Item) currentobj;
                                		 if(name.equalsIgnoreCase(LATITUDE)){
                                      		 // Float.parseFloat throws on empty or malformed text,
                                      		 // which ends the whole parse through the outer catch.
                                      		 current.latitude = Float.parseFloat(parser.nextText());
                                		 }else if(name.equalsIgnoreCase(BANNER)){
                           		 			currentItem.banner = sizeAwareUrl(context, parser.nextText(),
                           		 					SIZE_BANNER, IMG_JPG);
                           		 		} else if(name.equalsIgnoreCase(LONGITUDE)){
                       						current.longitude = Float.parseFloat(parser.nextText());
                       					} else if(name.equalsIgnoreCase(RATING)){
                                			 // strToInt turns a missing or bad rating into 0
                                			 // instead of throwing.
                                			 current.rating = strToInt(parser.nextText());
                                		 }else if(name.equalsIgnoreCase(SDATE)){
                           		 			current.startDate = BaseItem.parseDate(parser.nextText());
                           		 		} else if(name.equalsIgnoreCase(EDATE)){
                           		 			current.endDate = BaseItem.parseDate(parser.nextText());
                           		 		}  else if(name.equalsIgnoreCase(EXPIRATIONDATE)){
                           		 			currentItem.expirationDate = BaseItem.parseDate(parser.nextText());
                           		 		}  else if(name.equalsIgnoreCase(EMAIL)){
                           		 			currentItem.email = parser.nextText();
                           		 		}  else if(name.equalsIgnoreCase(PHONE)){
                           		 			currentItem.telephone = parser.nextText();
                           		 		}  else if(name.equalsIgnoreCase(ZIPCODE)){
                           		 			currentItem.zip = parser.nextText();
                           		 		}
                                	}
                        		} else if(currentobj instanceof Media){
                        			Media media = (Media)currentobj;
                       			 	if(name.equalsIgnoreCase(CAPTION)){
                       			 		media.caption = parser.nextText();
                       			 	} else if(name.equalsIgnoreCase(ICONFULL)){
                       			 		// All attributes are read before nextText, since the
                       			 		// parser leaves the start tag once the text is consumed.
                       			 		media.extension = parser.getAttributeValue(null, AEXTENSION);
                					    media.contentType = parser.getAttributeValue(null, ACTYPE);
                					    // A thumb attribute on full is used only if no square
                					    // child has already set the thumb, so whichever of the two
                					    // comes first wins.
                					    if(media.thumb == null){
                					    	media.thumb = sizeAwareUrl(context,
                 					 					parser.getAttributeValue(null, ATHUMB), SIZE_IMAGETHUMB,
                 					 					media.extension);
                					    }
                                        // Duration falls back to 0 when the attribute is absent or
                                        // not a number.
                                        media.duration = strToInt(parser.getAttributeValue(null, ADURATION));
                                        // Only image URLs are resized; audio and video URLs are
                                        // kept exactly as given.
                                        if(media.type.equals("image")){
                                            media.url = sizeAwareUrl(context, parser.nextText(), SIZE_IMAGEFULL, IMG_JPG);
                                        } else {
                                            media.url = parser.nextText();
                                        }
                       			 	} else if(name.equalsIgnoreCase(ICONSQUARE)){
                       			 		// A square child is used only as a fallback thumbnail.
                       			 		if(media.thumb == null){
                                            String ext = parser.getAttributeValue(null, AEXTENSION);
                       			 			media.thumb = sizeAwareUrl(context, parser.nextText(), SIZE_IMAGETHUMB, ext);
                       			 		}
                       			 	}
                        		}
                        	}
                        
                        }
                        break;
                    case XmlPullParser.END_TAG:
                    	name = parser.getName();
                    	// Reaching the end of the language list before a match means the requested
                    	// language is absent; the throw stops the parse loop.
                    	if(!gotLanguage){
                    		if(name.equalsIgnoreCase(LANGCONTAINER)){
                    			throw new UnsupportedLanguageException("Unsupported language: " + lang);
                    		}
                    	} else if (name.equalsIgnoreCase(ICON)) {
                        	// Closing icon or itinerary clears its flag, so later tags with the
                        	// same names are no longer read as icon or itinerary children.
                        	isIcon = false;
                   		} else if(name.equalsIgnoreCase(ITINERARY)){
                   			isItinerary = false;
                   		} else if (name.equalsIgnoreCase(CATEGORY)
                                || name.equalsIgnoreCase(OBJECT)
                                || (currentmedia != null && name.equalsIgnoreCase(MEDIA))) {
                    		// All children have been read, so the entry is popped, inserted and
                    		// its assets queued. Nested entries close first, so children are
                    		// inserted before their parents.
                    		Object finalObj = stack.removeLast();
                            commit(finalObj, db);
                            if(downloadAssets){
                            	download(downloaded, finalObj, executor, context, db);
                            }
                        } else if (name.equalsIgnoreCase(STYLE)) {

                            // The style's Media is downloaded only when a full child gave it a
                            // URL; it is never inserted.
                            Media styleMedia = (Media)stack.removeLast();
                            if (downloadAssets && styleMedia.url != null) {
                            	download(downloaded, styleMedia, executor, context, db);
                            }
                        }

                        // This runs for every end tag, including those before the language match,
                        // so the media list state ends with its element.
                        if (name.equalsIgnoreCase(IMAGES) || name.equalsIgnoreCase(AUDIOS)
                                || name.equalsIgnoreCase(VIDEOS)) {
                            currentmedia = null;
                        }

                        break;
                }
                eventType = parser.next();
            }
            Log.d(TAG, "Parsing complete.");
        } catch (Exception e) {
        	Log.e(TAG, "Error parsing xml: " + e.getMessage());
        }

        // shutdown refuses new tasks but lets queued ones finish, which the loop below waits for.
        executor.shutdown();
        // The queue holds only tasks not yet started, so its size falls as workers pick them up.
        BlockingQueue<Runnable> queue = executor.getQueue();
        int totalItemsLeft = queue.size();
        double percentPerQueued = 0; // 30% left, percent per queued object
        if(totalItemsLeft!=0)
        	percentPerQueued = -30.0/totalItemsLeft;
    	while(!executor.isTerminated()){
    		try {
    			// Polling every 500 ms lets the progress bar move while downloads finish.
    			executor.awaitTermination(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {}
    		
    		if(splashScreenContext != null){
    			int percent = (int)(percentPerQueued * queue.size() + 90);
    			SplashScreen.update(100, percent);
    		}
    	}
    	System.gc();
    	
    	// The measured time includes the wait for the download pool.
    	Tracking.timingDbGen(System.currentTimeMillis() - startTime, context);
    }

    /**
     * Integer.parseInt throws NumberFormatException on null as well as on bad text, so both cases
     * give 0.
     */
    private static int strToInt(String src) {
        int ret = 0;
        try {
            ret = Integer.parseInt(src);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }

    /**
     * Collects the candidate assets of one entry into a map from key to kind. Identical URLs
     * within the entry collapse into one key, null keys are skipped, and keys already in
     * downloaded are not queued again.
     */
    private static void download(Set<Object> downloaded, Object obj, ExecutorService executor,
    		Context context, SQLiteDatabase db){

    	Map<Object, Integer> itemsToDownload = new HashMap<Object, Integer>();
    	if (obj instanceof BaseItem) {
    		// Icons are collected for every category and object; only a category adds its
    		// itinerary and, for an RSS type, its feed.
    		itemsToDownload.put(((BaseItem)obj).iconFull, TYPE_IMAGE);
        	itemsToDownload.put(((BaseItem)obj).iconSquare, TYPE_IMAGE);
        	itemsToDownload.put(((BaseItem)obj).iconMap, TYPE_IMAGE);
        	if (obj instanceof Category) {
        		itemsToDownload.put(((Category)obj).itinerary, TYPE_KML);
        		if(BaseItem.isRss(((Category)obj).type)){
        			// The feed is keyed by the Category object itself, since the runnable needs
        			// the whole category.
        			itemsToDownload.put(obj, TYPE_RSS);
        		}
        	}
    	} else if (obj instanceof Media){
    		Media m = (Media) obj;
    		if(m.type.equals("image")){
    			itemsToDownload.put(m.url, TYPE_IMAGE);
    		} else if(m.type.equals("audio")){
    			itemsToDownload.put(m.url, TYPE_AUDIO);
    		}
    		// The thumbnail is queued as an image whatever the media type.
    		itemsToDownload.put(m.thumb, TYPE_IMAGE);
    	}
    	for(Object o : itemsToDownload.keySet()){
    		if(o != null && !downloaded.contains(o)){
    			switch(itemsToDownload.get(o)){
    			case TYPE_IMAGE:
    				String url = (String)o;
    				executor.execute(getDownloadRunnable(url, "image", context));
    	    		downloaded.add(url);
    				break;
    			case TYPE_KML:
    				// The KML runnable gets the category key so the parsed itineraries are linked
    				// to that category.
    				executor.execute(getItineraryParserRunnable(((String)o),
    						((Category)obj).key, context, db));
    				break;
    			case TYPE_AUDIO:
    				String audioUrl = (String)o;
    				executor.execute(getDownloadRunnable(audioUrl, "audio", context));
    				downloaded.add(audioUrl);
    	    		break;
    			case TYPE_RSS:
    				executor.execute(getRssDownloadRunnable((Category)o, db));
    				downloaded.add(o);
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Caches the asset on a pool thread. If the cache still lacks it afterwards, one more attempt
     * is made and its result is not checked.
     */
    private static Runnable getDownloadRunnable(final String uri,
    				final String type, final Context context){
    	return new Runnable(){			
			@Override
			public void run() {
				AssetHelper assetHelper = AssetHelper.getInstance(context);
				assetHelper.cacheMedia(uri, type);
				if(!assetHelper.cacheExists(uri, type)){
					Log.d(TAG, "Retrying caching: " + uri);
					assetHelper.cacheMedia(uri, type);
				}
			}
		};
    }

    /**
     * Refreshes the category's feed on a pool thread, writing through the same database handle
     * that generate uses.
     */
    private static Runnable getRssDownloadRunnable(final Category category,
    				final SQLiteDatabase db){
    	return new Runnable(){			
			@Override
			public void run() {
				RSSAdapter.refreshIfNeeded(category, db);
			}
		};
    }

    /**
     * Defaults for each new placemark and for any placemark whose styleUrl has no matching Style.
     */
    protected static final int ITINERARY_DEFAULT_COLOR = 0xffff0000; // red
    protected static final int ITINERARY_DEFAULT_THICKNESS = 4;
    protected static final int ITINERARY_DEFAULT_ALPHA = 120;

    /**
     * Parses one itinerary KML on a pool thread. It collects Placemarks grouped by styleUrl and
     * Styles keyed by "#" plus their id, then applies each group's style and inserts the
     * itineraries under the given category key.
     */
    private static Runnable getItineraryParserRunnable(final String uri, final String catKey,
    		final Context context, final SQLiteDatabase db){
    	return new Runnable(){
			@Override
			public void run() {
				InputStream data = AssetHelper.getItinerary(context, uri);
				Itinerary lastItinerary = null;
				HashMap<String, List<Itinerary>> itineraries = new
						HashMap<String, List<Itinerary>>();
				HashMap<String, KmlStyle> styles = new
						HashMap<String, KmlStyle>();
				KmlStyle lastStyle = null;
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(data, null);       
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
		                    case XmlPullParser.START_DOCUMENT:
		                        Log.d(TAG, "Start KML Document");
		                        break;
		                    case XmlPullParser.START_TAG:
		                    	String name = parser.getName();
		                    	if(name.equalsIgnoreCase("Placemark")){
		                    		// A new Placemark replaces the current itinerary; its color,
		                    		// thickness and alpha start at the defaults.
		                    		lastItinerary = new Itinerary();
		                    		lastItinerary.parent = catKey;
		                    		lastItinerary.color = ITINERARY_DEFAULT_COLOR;
		                    		lastItinerary.thickness = ITINERARY_DEFAULT_THICKNESS;
		                    		lastItinerary.alpha = ITINERARY_DEFAULT_ALPHA;
		                    	} else if(name.equalsIgnoreCase("Style")){
		                    		lastStyle = new KmlStyle();
									// The id is looked up with an empty namespace, and it later
									// becomes the map key used to match styleUrl values.
									lastStyle.name = parser.getAttributeValue("", "id");		                    		
		                    	} else if(name.equalsIgnoreCase("width") && lastStyle!= null){
		                    		lastStyle.thickness = getInt(parser.nextText(),
		                    				ITINERARY_DEFAULT_THICKNESS);
		                    	} else if(name.equalsIgnoreCase("color") && lastStyle!= null){
		                    		String colorStr = parser.nextText();
		                    		lastStyle.color = getColor(colorStr, ITINERARY_DEFAULT_COLOR);
		                    		lastStyle.alpha = getAlpha(colorStr, ITINERARY_DEFAULT_ALPHA);
		                    	} else if(name.equalsIgnoreCase("color") && lastItinerary!= null){
		                    		String colorStr = parser.nextText();
		                    		lastItinerary.color = getColor(colorStr, ITINERARY_DEFAULT_COLOR);
		                    		lastItinerary.alpha = getAlpha(colorStr, ITINERARY_DEFAULT_ALPHA);
		                    	} else if(name.equalsIgnoreCase("styleUrl") && lastItinerary!= null){
		                    		// Placemarks sharing a styleUrl go into one list. Only
		                    		// placemarks that carry a styleUrl enter this map, and so only
		                    		// they are inserted later.
		                    		String styleUrl = parser.nextText().trim();
		                    		if(!itineraries.containsKey(styleUrl)){
		                    			itineraries.put(styleUrl, new LinkedList<Itinerary>());
		                    		}
		                    		List<Itinerary> sameStyleItineraries = itineraries.get(styleUrl);
		                    		sameStyleItineraries.add(lastItinerary);
		                    	} else if(name.equalsIgnoreCase("coordinates") && lastItinerary != null){
		                    		ArrayList<Coord> pointList = new ArrayList<Coord>();
		                    		String coordList = parser.nextText();
		                    		// Coordinates are whitespace-separated
		                    		// longitude,latitude[,altitude] tuples scaled to integer
		                    		// microdegrees. For example, 2.35,48.85,0 gives lon 2350000
		                    		// and lat 48850000.
		                    		String[] coords = coordList.split("\\s");
		                    		for(String coord : coords){
		                    			if(coord.length()!=0){
			                    			String[] elements = coord.split(",");
			                    			int lon = (int)(Double.parseDouble(elements[0])*1e6);
			                    			int lat = (int)(Double.parseDouble(elements[1])*1e6);
			                    			pointList.add(new Coord(lat, lon));
		                    			}
		                    		}
		                    		lastItinerary.setPointList(pointList);
		                    	} 
		                        break;
		                    case XmlPullParser.END_TAG:
		                    	String endName = parser.getName();
		                    	if(endName.equalsIgnoreCase("Placemark") && lastItinerary!=null){
		                    		// individual styles are not supported
		                    		lastItinerary = null;
		                    	} else if(endName.equalsIgnoreCase("Style") && lastStyle!=null){
		                    		// The "#" prefix matches the form used in styleUrl values, so
		                    		// #route finds the Style whose id is route.
		                    		styles.put("#"+lastStyle.name, lastStyle);
		                    		lastStyle = null;
		                    	}
						}
						eventType = parser.next();
					}
					Log.d(TAG, "Parsing complete. Will apply styles and insert to database");
					// Styles are applied only after the whole file is read, so a Style may appear
					// after the placemarks that reference it.
					for (Map.Entry<String, List<Itinerary>> i : itineraries.entrySet()){
						List<Itinerary> sameStyleItineraries = i.getValue();
						KmlStyle style = styles.get(i.getKey());
						for(Itinerary itinerary : sameStyleItineraries){
							setStyles(itinerary, style);
							itinerary.insert(db);
						}
					}
				} catch (Exception e) {
		        	Log.e(TAG, "Error parsing kml: " + e.getMessage());
		        }
			}

			// This always overwrites the placemark's own values, either with the style or with the
			// defaults.
			private void setStyles(Itinerary itinerary, KmlStyle style) {
				if(style!=null){
					itinerary.color = style.color;
					itinerary.thickness = style.thickness;
					itinerary.alpha = style.alpha;
				} else { // Set defaults
					itinerary.color = ITINERARY_DEFAULT_COLOR;
					itinerary.thickness = ITINERARY_DEFAULT_THICKNESS;
					itinerary.alpha = ITINERARY_DEFAULT_ALPHA;
				}
			}
			
			// A 6-digit value is parsed whole; an 8-digit value drops its first two digits. For
			// example, 7f0000ff gives 0000ff, which is 255. Any other length keeps the default.
			private int getColor(String string, int defaultValue) {
				int color = defaultValue; 
				if(string.trim().length() == 6){
					color = getInt(string, defaultValue);
				} else if(string.trim().length() == 8){
					// ignore alpha
					color = getInt(string.trim().substring(2), defaultValue);
				}
				return color;
			}
			
			// Only an 8-digit value carries alpha, taken from its first two digits; for example,
			// 7f0000ff gives 127.
			private int getAlpha(String string, int defaultValue) {
				int color = defaultValue; 
				if(string.trim().length() == 8){
					// read alpha
					color = getInt(string.trim().substring(0, 2), defaultValue);
				}
				return color;
			}
			
			// Parses hexadecimal and returns the default when the text is not valid hex.
			private int getInt(String string, int defaultValue) {
				int value = defaultValue;
				try{
					// Long.parseLong as 8 digit KML colors can exceed the int range
					value = (int)Long.parseLong(string.trim(), 16);
				} catch (NumberFormatException nfe) {
				}
				return value;
			}

			// Style values read from a KML Style element, keyed in the styles map by "#" plus
			// name.
			class KmlStyle {
				String name;
				int color;
				int thickness;
				int alpha;
			}
		};
    }
    
    /**
     * Writes the entry to the database by its kind; any other object is ignored.
     */
    private static void commit(Object obj, SQLiteDatabase db) {
        if (obj instanceof BaseItem) {
            ((BaseItem) obj).insert(db);
        } else if (obj instanceof Media) {
            ((Media) obj).insert(db);
        }
    }

    /**
     * Maps the listtype and type attributes to one code. Without listtype, types 0, 1, 2 and 3
     * become 7, 8, 9 and 6. With it, -1 gives 0, then type 1 gives 1, then listtypes 0 to 3 give 2
     * to 5. So listtype 2 with type 0 gives 4, while listtype 0 with type 1 gives 1. Unknown
     * combinations are logged and give 0.
     */
    private static int compactType(String listtype, String itemtype) {
        int itype = Integer.parseInt(itemtype);
        if (listtype == null) {
            if (itype == 0)
                return 7;
            if (itype == 1)
                return 8;
            if (itype == 2)
                return 9;
            if (itype == 3)
                return 6;
        } else {
            int ltype = Integer.parseInt(listtype);
            if (ltype == -1)
                return 0;
            if (itype == 1)
                return 1;
            if (ltype == 0)
                return 2;
            if (ltype == 1)
                return 3;
            if (ltype == 2)
                return 4;
            if (ltype == 3)
                return 5;
        }
        Log.e(TAG, "Unsupported type for: " + listtype + ", " +itemtype);
        return 0;
    }

    /**
     * Rewrites a density-aware image URL to request the given size and extension. Other URLs are
     * only trimmed, and null stays null.
     */
    public static String sizeAwareUrl(Context context, String url, int size, String type){
    	if(url != null){
    		url = url.trim();
    	}
    	if(url != null && type != null && isImage(type)){
    		AssetHelper assetHelper = AssetHelper.getInstance(context);
	    	if(assetHelper.isUrlDensityAware(url)){
	    		// Removes any trailing =s<digits> with an optional extension, then appends the new
	    		// size. For example, photo=s100.jpg with size 150 and type png becomes
	    		// photo=s150.png, or photo=s150 on the host checked below.
	    		url = url.replaceAll("=s[0-9]+(\\.\\w+)?$", "") + "=s" + size;
	    		// no extension for ggpht.com urls
		    	if(!url.contains("ggpht.com")){
		    		url += "." + type;
		    	}
	    	} else {
	    		Log.d(TAG, "Url not density aware: " + url);
	    	}
    	}
    	return url;
    }
    
    /**
     * Shortcut for the 640-pixel jpg form used for full-size images.
     */
    public static String fullImageSizeAwareUrl(Context context, String url){
    	return sizeAwareUrl(context, url, SIZE_IMAGEFULL, IMG_JPG);
    }

    /**
     * Case-insensitive match against jpeg, jpg and png; a null type returns false.
     */
    private static boolean isImage(String type){
    	return IMG_JPEG.equalsIgnoreCase(type) || IMG_JPG.equalsIgnoreCase(type) || IMG_PNG.equalsIgnoreCase(type);
    }
}
