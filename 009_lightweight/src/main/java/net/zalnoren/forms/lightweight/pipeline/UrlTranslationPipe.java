/*
 * Resolves the form URL for an incoming pipeline message and stores it in the message context.
 * execute checks the context and session, then picks a binding name from the context value and the
 * request path. From there it either answers the "hiso" root path with a newly built message
 * carrying a page URL, or builds the form URL from the local binding map or from a per-instance
 * Ehcache cache filled by FDS lookups. The constructor creates the cache from profile settings and
 * registers it with the shared CacheManager. The session manager, FDS client and local URL map
 * arrive through setters and must be set before execute reaches the code that uses them.
 */
package net.zalnoren.forms.lightweight.pipeline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.zalnoren.LookupRequest;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.QuantumMessageUtils;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.SessionManager;
import net.zalnoren.forms.lightweight.client.FdsConnectionClient;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.exception.UnknownFormException;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

public class UrlTranslationPipe implements Pipe {

	//constants
	private static final long  serialVersionUID						= 4268648942926184425L;
	/**
	 * Fallback used when the profile has no "formsdirector.localurlmapping.enabled" setting, so
	 * the local map is ignored unless switched on.
	 */
	private static final boolean DEAFULT_LOCAL_URL_MAPPING_ENABLED  = false;

	/**
	 * Keyed by binding name; each value is either a form URL or the "<unknown>" sentinel, which
	 * records that the FDS knew no such form.
	 */
	private final Cache formCache;
	private final CacheManager cacheManager;
	
	private SessionManager sessionManager;
	/**
	 * Maps binding names to form URLs; it is read only when it is non-null and
	 * localUrlMappingEnabled is true.
	 */
	private Map formsWebAppUrlMap;
	private FdsConnectionClient fdsClient;
	/**
	 * Fixed at construction from the profile, so calling setFormsWebAppUrlMap later does not by
	 * itself enable the map.
	 */
	private final boolean localUrlMappingEnabled;
	
	public UrlTranslationPipe ()
	{
		cacheManager=CacheManager.getInstance();
		
		Properties allSettings = OnlineProfile.getInstance().getProfileSettings(ProfileConstants.ALL_SETTINGS);
		// The profile value goes through Utils.getBooleanValue with
		// DEAFULT_LOCAL_URL_MAPPING_ENABLED as the fallback.
		this.localUrlMappingEnabled=Utils.getBooleanValue(allSettings.getProperty(LOOKUP_STRINGS[20]),DEAFULT_LOCAL_URL_MAPPING_ENABLED);
		formCache=createFormCache(allSettings);
		// The cache must be added to the shared manager before get and put calls in getFormUrl can
		// use it.
		cacheManager.addCache(formCache);
	}

	/**
	 * Creates the form url cache from the profile settings.
	 * 
	 * @param profileSettings the profile settings holding the cache configuration
	 * @return the new cache
	 */
	private Cache createFormCache(Properties profileSettings) {
		
		// The name is "formsdirector.formcache.name" or "formCache", plus a unique ID, so two pipe
		// instances never register the same name in the shared manager.
		String cacheName=profileSettings.getProperty(LOOKUP_STRINGS[42], LOOKUP_STRINGS[22])+Utils.createUniqueID();
		// With no settings present the cache holds 1000 elements, keeps an entry for at most 7200
		// seconds (two hours) of life or idleness, and runs the disk expiry thread every 7200
		// seconds.
		int formCacheMaxElementsInMemory=Utils.getIntValue(profileSettings.getProperty(LOOKUP_STRINGS[46]), 1000);
		boolean formCacheEternal=Utils.getBooleanValue(profileSettings.getProperty(LOOKUP_STRINGS[77]),false);
		boolean formCacheOverflowToDisk=Utils.getBooleanValue(profileSettings.getProperty(LOOKUP_STRINGS[1]),false);
		long formCacheTimeToIdleSeconds=Utils.getLongValue(profileSettings.getProperty(LOOKUP_STRINGS[33]), 7200);
		long formCacheTimeToLiveSeconds=Utils.getLongValue(profileSettings.getProperty(LOOKUP_STRINGS[41]), 7200);
		boolean formCacheDiskPersistent=Utils.getBooleanValue(profileSettings.getProperty(LOOKUP_STRINGS[91]),false);
		long formCacheDiskExpiryThreadIntervalSeconds=Utils.getLongValue(profileSettings.getProperty(LOOKUP_STRINGS[65]), 7200);

		MemoryStoreEvictionPolicy memoryStorePolicy=ConnectionClient.DEFAULT_CACHE_MEMORYSTORE_EVICTIONPOLICY;
		
		try {
			// If reading the eviction policy setting throws, the connection client's default
			// policy assigned above stays in force.
			memoryStorePolicy=MemoryStoreEvictionPolicy.fromString(profileSettings.getProperty(LOOKUP_STRINGS[11]));
		} catch (Exception e){
				// ignore and use the default one.
		}
		
		// Arguments follow Ehcache's constructor order, with time-to-live before time-to-idle; the
		// two nulls stand for the disk store path and the event listener registry.
		return 
			new Cache(cacheName,
						formCacheMaxElementsInMemory,
						memoryStorePolicy,
						formCacheOverflowToDisk,
						null,
						formCacheEternal,
						formCacheTimeToLiveSeconds,
						formCacheTimeToIdleSeconds,
						formCacheDiskPersistent,
						formCacheDiskExpiryThreadIntervalSeconds,
						null);
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	/**
	 * Translates the request described by the message context into a form url.
	 * 
	 * @param message
	 * @throws PipeExecutionException 
	 */
	@Override
	public QuantumMessage execute(QuantumMessage message) throws PipeExecutionException {
		Map context=message.getContext();

		if (context == null){
			throw new PipeExecutionException(LOOKUP_STRINGS[69]);
		}

		// A non-blank override URL is copied to "serverAddress" and returned at once, before any
		// session check or binding logic runs.
		String overrideUrl=(String)context.get(LOOKUP_STRINGS[13]);
		
		if (StringUtils.isNotBlank(overrideUrl)){
			context.put(LOOKUP_STRINGS[92], overrideUrl);
			return message;
		}
		
		// The session ID comes from "FORMS_DIRECTOR_SESSION_ID"; a blank ID or a session the
		// manager no longer knows stops the pipe with an exception.
		String sessionId=(String)context.get(LOOKUP_STRINGS[55]);
		if (StringUtils.isBlank(sessionId)){
			throw new PipeExecutionException(LOOKUP_STRINGS[37]);
		}

		Session session = sessionManager.getSessionById(sessionId);

		if (session==null){
			throw new PipeExecutionException(LOOKUP_STRINGS[54]);
		}

		String pathInfo=(String)context.get(LOOKUP_STRINGS[18]);
		String queryString=(String)context.get(LOOKUP_STRINGS[82]);
		String mailbox=(String)context.get(LOOKUP_STRINGS[10]);

		String bindingName=(String)context.get(LOOKUP_STRINGS[78]);
		
		// A blank binding becomes "forms" and the path is ignored. Otherwise a path starting with
		// "/hiso/", "/aduro/" or "/medtech/" replaces the binding, so binding "x" with path
		// "/aduro/page" becomes "aduro". "/hiso" without the trailing slash does not match.
		if (StringUtils.isBlank(bindingName))
		{
			bindingName = LOOKUP_STRINGS[57];
		}
		else if(pathInfo!=null&&pathInfo.startsWith(LOOKUP_STRINGS[38])) {
			bindingName=LOOKUP_STRINGS[47];
		} 
		else if(pathInfo!=null&&pathInfo.startsWith(LOOKUP_STRINGS[58])){
			bindingName=LOOKUP_STRINGS[43];
		} 
		else if(pathInfo!=null&&pathInfo.startsWith(LOOKUP_STRINGS[6])){
			bindingName=LOOKUP_STRINGS[31];
		}
		// The chosen binding is stored both in the context and on the session, under the same key.
		context.put(LOOKUP_STRINGS[64], bindingName);
		session.setAttribute(LOOKUP_STRINGS[64], bindingName);
		
		// Only the "hiso" binding with a root-like path gets a new message; any other binding or
		// path falls through to the form URL lookup below.
		if (LOOKUP_STRINGS[47].equals(bindingName)) {

			// a root path for this binding is answered with a new message carrying the page url.
			if (StringUtils.isBlank(pathInfo)||LOOKUP_STRINGS[81].equals(pathInfo)||LOOKUP_STRINGS[62].equals(pathInfo)||"".equals(pathInfo)){
				String url = null;

				if (bindingName.equals(LOOKUP_STRINGS[47]))
				{
					url=LOOKUP_STRINGS[15];
				}
				else
				{
					url=LOOKUP_STRINGS[93];
				}
				
				//Append key value pairs of the request parameter map as url queryString.
				String parameter = null;
				boolean requestParmMapAppended=false;
				
				// Request parameters, when present, are folded into the page URL after the listed
				// reserved keys are dropped.
				Map parameterMap = (Map) context.get(LOOKUP_STRINGS[52]);

				if (parameterMap != null) {

					Map pairs = parameterMap;

					// reserved keys are left out of the query string.
					Iterator iter = pairs.entrySet().iterator();

					// Keys are matched case-insensitively against the reserved list. Each
					// remaining key and value are concatenated onto parameter in the map's
					// iteration order.
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						
						String key=((String)entry.getKey());
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[70])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[26])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[80])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[85])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[71])){
							continue;
						}

						if (key.equalsIgnoreCase(LOOKUP_STRINGS[48])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[74])){
							continue;
						}

						if (key.equalsIgnoreCase(LOOKUP_STRINGS[59])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[30])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[60])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[32])){
							continue;
						}

						if (key.equalsIgnoreCase(LOOKUP_STRINGS[45])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[90])){
							continue;
						}

						if (key.equalsIgnoreCase(LOOKUP_STRINGS[21])) {
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[63])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[67])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[19])){
							continue;
						}
						
						if (key.equalsIgnoreCase(LOOKUP_STRINGS[56])) {
							continue;
						}
						
						if (parameter==null){
							parameter=key+""+entry.getValue();
						}else{
							parameter+=""+key+""+entry.getValue();
						}
					}

					// A matching task type or modal key replaces the base URL chosen above; if
					// both match, the modal URL wins because it is checked last.
					String taskType = (String) pairs.get(LOOKUP_STRINGS[3]);
					if (LOOKUP_STRINGS[75].equalsIgnoreCase(taskType)) {
						url = LOOKUP_STRINGS[28];
						requestParmMapAppended=true;
					}

					String modalKey = (String) pairs.get(LOOKUP_STRINGS[24]);
					if (LOOKUP_STRINGS[27].equalsIgnoreCase(modalKey)) {
						url = LOOKUP_STRINGS[72];
						requestParmMapAppended=true;
					}
				}

				// Both branches append the same way, and the flag is set afterwards so the
				// extra-scripts step sees that parameters were added.
				if (StringUtils.isNotBlank(parameter)){
					
					if (!requestParmMapAppended){
						url+=""+parameter;
					}else{
						url+=""+parameter;
					}
					requestParmMapAppended=true;
				}
				
				// Extra scripts are appended after any parameters, behind their own separator.
				String extraScripts=(String)context.get(LOOKUP_STRINGS[88]);

				if (StringUtils.isNotBlank(extraScripts)){
					if (!requestParmMapAppended){
						url+=""+LOOKUP_STRINGS[79]+""+extraScripts;
					}else{
						url+=""+LOOKUP_STRINGS[79]+""+extraScripts;
					}
				}
				
				// Create a new quantum message carrying the url.
				Map newContext=new HashMap();
				
				newContext.put(LOOKUP_STRINGS[86], LOOKUP_STRINGS[87]);
				newContext.put(LOOKUP_STRINGS[83], LOOKUP_STRINGS[68]);
				MultiValuedMap properties=new ArrayListValuedHashMap();
				properties.put(LOOKUP_STRINGS[76], url);
				properties.put(LOOKUP_STRINGS[23], LOOKUP_STRINGS[66]);
				newContext.put(LOOKUP_STRINGS[89], properties);
				newContext.put(LOOKUP_STRINGS[73], LOOKUP_STRINGS[0]);
				QuantumMessage newMessage=new QuantumMessage();
				newMessage.setContext(newContext);
				
				// The original context entries are copied into the new context after the fixed
				// entries have been put.
				QuantumMessageUtils.copyContext(context, newContext);
				
				// Put after the copy, so this entry holds the current session whatever the copy
				// placed under that key.
				newContext.put(LOOKUP_STRINGS[4], session);

				return newMessage;
			}
		}

		if (LOOKUP_STRINGS[44].equals(pathInfo)) {
			pathInfo = pathInfo + "";
		}
		if (LOOKUP_STRINGS[39].equals(pathInfo)) {
			pathInfo = pathInfo + "";
		}

		// put the translated form url into the context and return the message
		String formUrl = null;

		// The local map is consulted first; a missing or blank entry falls back to the cache and
		// FDS lookup.
		if (formsWebAppUrlMap != null && localUrlMappingEnabled) {
			formUrl = (String) formsWebAppUrlMap.get(bindingName);
		}
		if (StringUtils.isBlank(formUrl)) {
			formUrl = getFormUrl(mailbox, bindingName);
		}
		// With path "/x" and query "a=1" the result is the form URL followed by "/x?a=1"; a blank
		// path or query adds nothing.
		if (StringUtils.isNotBlank(pathInfo)) {
			formUrl = formUrl + pathInfo;
		}
		if (StringUtils.isNotBlank(queryString)) {
			formUrl = formUrl + "?" + queryString;
		}
		// The translated URL goes under "serverAddress", the same key the override branch writes.
		context.put(LOOKUP_STRINGS[9], formUrl);
		return message;
	}

	/**
	 * Looks up the form url for the binding name, first in the cache and then at the fds.
	 * 
	 * @param mailbox
	 * @param bindingName
	 * @return the form url
	 * @throws PipeExecutionException
	 */
	private String getFormUrl(String mailbox, String bindingName) throws PipeExecutionException {

		try {
			// A cache miss triggers an FDS lookup and the result is cached either way, so repeated
			// requests for the same binding reach the FDS at most once per cache lifetime of the
			// entry.
			Element result=formCache.get(bindingName);

			if (result == null){
				String formUrl=fetchFormUrlFromFds(mailbox, bindingName);
				if (formUrl==null){
					// Unknown forms are cached as the "<unknown>" sentinel before throwing, so
					// later requests fail from the cache without another FDS call until the entry
					// expires.
					formCache.put(new Element(bindingName, LOOKUP_STRINGS[53]));
					throw new UnknownFormException(LOOKUP_STRINGS[50]+bindingName+LOOKUP_STRINGS[7]);
				}else{

					formCache.put(new Element(bindingName, formUrl));
					return formUrl;
				}
			} else {
				// In debug mode the sentinel is logged as "none" instead of "<unknown>".
				if (Debug.isDebugMode(this)) {
					Debug.debug(LOOKUP_STRINGS[51]+(LOOKUP_STRINGS[25].equals((String) result.getValue())?LOOKUP_STRINGS[5]:result.getValue())+LOOKUP_STRINGS[17]+bindingName+"");
					
				}
				// A cached sentinel is reported as an unknown form marked as cached, rather than
				// being returned as a URL.
				if (LOOKUP_STRINGS[53].equals((String) result.getValue())){
					throw new UnknownFormException(LOOKUP_STRINGS[2]+bindingName+LOOKUP_STRINGS[61]);
				}
				return (String)result.getValue();
			}
		} catch (UnknownFormException e) {
			// Both unknown-form cases leave this method wrapped in PipeExecutionException, with
			// the UnknownFormException as cause.
			throw new PipeExecutionException(LOOKUP_STRINGS[8]+bindingName+LOOKUP_STRINGS[36],e);
		}
	}

	private String fetchFormUrlFromFds(String mailbox, String formName) throws PipeExecutionException{

		// The mailbox must be non-blank, belong to a known user profile and be active before the
		// FDS is asked. Each check fails with its own message.
		if (StringUtils.isBlank(mailbox)) {
			throw new PipeExecutionException(LOOKUP_STRINGS[29]);
		}
		
		UserProfile userProfile = SystemProfile.getUserProfileByMailbox(mailbox);

		if (userProfile == null) {
			throw new PipeExecutionException(LOOKUP_STRINGS[14]+mailbox);
		}

		if (!userProfile.isActive()) {
			throw new PipeExecutionException(LOOKUP_STRINGS[34]);
		}
		
		try {
			LookupRequest lookupRequest = new LookupRequest();
		    lookupRequest.setBindingName(formName);
		    lookupRequest.setUserAccount(mailbox);
		    
		    // fdsClient must have been set through its setter. Any exception here, including one
		    // from a missing client, is rethrown as PipeExecutionException naming the form.
		    String formWebAppUrl = fdsClient.sendFormWebAppUrlLookupRequest(lookupRequest);
		    return formWebAppUrl;
		} catch (Exception e) {
			throw new PipeExecutionException(LOOKUP_STRINGS[35]+formName+"",e);
		}

	}
	
	public Map getFormsWebAppUrlMap() {
		return formsWebAppUrlMap;
	}

	public void setFormsWebAppUrlMap(Map formsWebAppUrlMap) {
		this.formsWebAppUrlMap = formsWebAppUrlMap;
	}

	public FdsConnectionClient getFdsClient() {
		return fdsClient;
	}

	public void setFdsClient(FdsConnectionClient fdsClient) {
		this.fdsClient = fdsClient;
	}

	private static final String LOGIN_PAGE_JSP_URL;
	private static final String FORMS_DIRECTORY_URL;
	private static final String HISO_FORMS_DIRECTORY_PATH;
	private static final String ADURO_FORMS_DIRECTORY_PATH;
	private static final String DEFAULT_CACHE_FORM_NAME;
	private static final String LOOKUP_NULL_VALUE;

	/**
	 * Every message, setting key and context key above is read from this array by index, so
	 * entries must keep their positions.
	 */
	private static final String [] LOOKUP_STRINGS;
	
	static {
		LOOKUP_STRINGS = new String[] {
			"", "formsdirector.formcache.overflowToDisk", "Unknown form ", "",
			"", "none", "/medtech/", "",
			"Cannot translate the URL of the form ", "serverAddress", "user", "formsdirector.formcache.memoryStoreEvictionPolicy",
			"", "overrideUrl", "Unknown mailbox ", "",
			"", " for the binding ", "requestPath", "",
			"formsdirector.localurlmapping.enabled", "", "formCache", "",
			"", "<unknown>", "", "",
			"", "The message names no mailbox", "", "medtech",
			"", "formsdirector.formcache.timeToIdleSeconds", "The mailbox is not logged on", "Cannot look up the form URL of ",
			"", "The message names no session", "/hiso/", "",
			"", "formsdirector.formcache.timeToLiveSeconds", "formsdirector.formcache.name", "aduro",
			"", "", "formsdirector.formcache.maxElementsInMemory", "hiso",
			"", "", "The FDS knows no form ", "Form URL from the cache: ",
			"", "<unknown>", "The session has ended", "FORMS_DIRECTOR_SESSION_ID",
			"", "forms", "/aduro/", "",
			"", " (cached)", "", "",
			"bindingName", "formsdirector.formcache.diskExpiryThreadIntervalSeconds", "", "",
			"", "The message has no context", "", "",
			"", "", "", "",
			"", "formsdirector.formcache.eternal", "bindingName", "",
			"", "", "queryString", "",
			"", "", "", "",
			"", "", "", "formsdirector.formcache.diskPersistent",
			"serverAddress", "",
		};
		LOGIN_PAGE_JSP_URL=LOOKUP_STRINGS[12];
		FORMS_DIRECTORY_URL=LOOKUP_STRINGS[16];
		HISO_FORMS_DIRECTORY_PATH=LOOKUP_STRINGS[40];
		ADURO_FORMS_DIRECTORY_PATH=LOOKUP_STRINGS[84];
		DEFAULT_CACHE_FORM_NAME=LOOKUP_STRINGS[49];
		LOOKUP_NULL_VALUE=LOOKUP_STRINGS[53];
	}
}
