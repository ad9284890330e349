/*
 * Builds every content-service address from the endpoint resource and the stored country, fetches
 * JSON over HttpURLConnection through getBytes, and turns it into Category and Product objects
 * with Jackson. The single instance from getInstance keeps the country, the login flag and the
 * country-presented flag in private preferences, and caches category lists through CacheManager
 * under a name plus the country. Root categories must be fetched and cached first:
 * requestCategoryList by text looks its root up in that cache, then fetches the child categories,
 * caches them and fills categoryProducts with their product lists, which getCategoryProductsMap
 * hands out later. Product-list pages and searches come back as maps under GenresFragment's extra
 * keys.
 */
package com.velrevel.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrevel.android.R;
import com.velrevel.android.concurrency.ContentService;
import com.velrevel.android.model.AudienceRating;
import com.velrevel.android.model.Category;
import com.velrevel.android.model.Page;
import com.velrevel.android.model.Product;
import com.velrevel.android.model.Rating;
import com.velrevel.android.model.UserSunsetMessage;
import com.velrevel.android.service.UserMessageService;
import com.velrevel.android.view.GenresFragment;
import com.velrevel.android.view.VelreVelApplicationDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the content service (HTTP + JSON). Categories and products come from the
 * service of the chosen marketplace; categories are cached through CacheManager.
 */
public class AmazonEngine 
{
	/**
	 * Marketplaces the app serves; the lowercase code is both the stored country preference and
	 * the path segment after the endpoint.
	 */
	public enum Marketplaces
	{
		UK("uk"), DE("de");

		private final String code;

		Marketplaces(String code)
		{
			this.code = code;
		}

		public String getCode()
		{
			return code;
		}
	}

	/**
	 * The service's key fields must spell these constant names exactly, since they are matched
	 * with name() and parsed with valueOf.
	 */
	public enum CategoryKeys
	{
		RootCategoryMoviesKey, RootCategoryTVKey, HotListsKey, GenresKey, FilterDvdKey, FilterBluRayKey
	}

	private static final String PREFERENCES = "AmazonEngine";
	private static final String PREF_COUNTRY = "country";
	private static final String PREF_COUNTRY_PRESENTED = "countryPresented";
	private static final String PREF_LOGGED_IN = "userLoggedIn";
	private static final String ROOT_CATEGORIES_KEY = "RootCategories";
	private static final String FEEDBACK_ADDRESS = "feedback@velrevel.com";

	private static AmazonEngine _instance = null;

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Product lists per root key, then per category text, filled by requestCategoryList; every
	 * read and write locks on this map itself.
	 */
	private final Map<CategoryKeys, HashMap<String, ArrayList<Product>>> categoryProducts = new HashMap<CategoryKeys, HashMap<String, ArrayList<Product>>>();
	private MobileAnalyticsManager analytics;

	private AmazonEngine()
	{
	}

	/**
	 * Synchronized so that two first callers cannot each create an instance.
	 */
	public synchronized static AmazonEngine getInstance()
	{
		if (_instance == null)
			_instance = new AmazonEngine();
		return _instance;
	}

	private static Context getContext()
	{
		return VelreVelApplicationDelegate.getAppContext();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getEndpoint()
	{
		return getContext().getString(R.string.content_service_endpoint);
	}

	public String getUserAgent()
	{
		return "VelreVel/1.0 (Linux; Android " + Build.VERSION.RELEASE + ")";
	}

	public boolean isProdEnv()
	{
		return "prod".equals(VelreVelApplicationDelegate.getWebEnvironment());
	}

	public String getLoginURL()
	{
		return getEndpoint() + "/ap/signin";
	}

	public String getRentalListURL()
	{
		return getEndpoint() + "/gp/aw/rentallist/nativeAppEntrypoint.html";
	}

	public String getAboutURL()
	{
		return getEndpoint() + "/gp/aw/help/about";
	}

	public String getLegalURL()
	{
		return getEndpoint() + "/gp/aw/help/legal";
	}

	public String getProductURL(Product product)
	{
		return product.getDetailURL();
	}

	public String getFeedbackURL()
	{
		return FEEDBACK_ADDRESS;
	}

	private boolean isGerman()
	{
		// Only the stored code "de" counts as German; any other country, or none, uses the app's
		// resources.
		return Marketplaces.DE.getCode().equals(getCountryPreference(getContext()));
	}

	public String getLocalisedReloadPage()
	{
		Context context = getContext();
		// German text is written inline, other marketplaces take the app's string resources; the
		// page holds the message and a refresh link.
		String message = isGerman() ? "Die Seite konnte nicht geladen werden." : context.getString(R.string.unable_to_retrieve_information);
		String refresh = isGerman() ? "Aktualisieren" : context.getString(R.string.refresh);
		return "<html><body><p>" + message + "</p><p><a href=\"https://#refresh\">" + refresh + "</a></p></body></html>";
	}

	public String getLocalisedCategoryLabel(CategoryKeys key)
	{
		// Only HotListsKey is translated; unlisted keys fall back to the constant name, e.g.
		// FilterDvdKey yields "FilterDvdKey".
		switch (key)
		{
		case HotListsKey:
			return isGerman() ? "Top-Listen" : "Hot lists";
		case GenresKey:
			return "Genres";
		default:
			return key.name();
		}
	}

	/**
	 * Hands the marketplace to the web views; the session cookies are already shared through
	 * WebkitCookieManagerProxy.
	 */
	public void setCookiesForWebView(CookieManager cookieManager)
	{
		// Set under the endpoint address so pages loaded from it see the chosen marketplace, e.g.
		// "marketplace=uk".
		cookieManager.setCookie(getEndpoint(), "marketplace=" + getCountryPreference(getContext()));
	}

	public boolean isUserLoggedIn(Context context)
	{
		return getPreferences(context).getBoolean(PREF_LOGGED_IN, false);
	}

	public void setUserLoggedIn(Context context, boolean loggedIn)
	{
		// commit writes the preference before returning, so a later read in another component sees
		// it.
		getPreferences(context).edit().putBoolean(PREF_LOGGED_IN, loggedIn).commit();
	}

	public List<Marketplaces> getSupportedCountries()
	{
		return Arrays.asList(Marketplaces.values());
	}

	public String[] getMarketplaceCodes()
	{
		Marketplaces[] marketplaces = Marketplaces.values();
		String[] codes = new String[marketplaces.length];
		// Upper-cased codes in declaration order, e.g. {"UK", "DE"}.
		for (int i = 0; i < marketplaces.length; i++)
			codes[i] = marketplaces[i].getCode().toUpperCase();
		return codes;
	}

	public boolean isCountrySet(Context context)
	{
		// Checks presence of the key, which tells an unset country apart from any stored value.
		return getPreferences(context).contains(PREF_COUNTRY);
	}

	public String getCountryPreference(Context context)
	{
		return getPreferences(context).getString(PREF_COUNTRY, "");
	}

	public void setCountryPreference(Context context, String country)
	{
		getPreferences(context).edit().putString(PREF_COUNTRY, country).commit();
	}

	public void setCountryPreferencePresented(Context context)
	{
		getPreferences(context).edit().putBoolean(PREF_COUNTRY_PRESENTED, true).commit();
	}

	private String getMarketplaceURL(Context context)
	{
		// For example the endpoint plus "/uk"; every marketplace request starts from here.
		return getEndpoint() + "/" + getCountryPreference(context);
	}

	public ArrayList<Category> requestRootCategories(Context context) throws JsonProcessingException, IOException
	{
		ArrayList<Category> rootCategories = readCategories(getMarketplaceURL(context) + "/categories");
		// Cached under the root-categories name together with the country, the same pair that
		// readCache later reads.
		CacheManager.writeObject(context, ROOT_CATEGORIES_KEY, getCountryPreference(context), rootCategories);
		return rootCategories;
	}

	public Category getCachedRootCategory(CategoryKeys key, Context context)
	{
		// With no cache readCache yields an empty list, so the result is null, as it is when no
		// root has that key.
		for (Category root : readCache(context, ROOT_CATEGORIES_KEY))
		{
			if (root.getKey().equals(key.name()))
				return root;
		}
		return null;
	}

	public ArrayList<Category> requestCategoryList(Context context, String url, String text) throws IOException
	{
		// Needs the roots cached by requestRootCategories first; valueOf throws
		// IllegalArgumentException if the root's key names no constant.
		for (Category root : readCache(context, ROOT_CATEGORIES_KEY))
		{
			if (root.getText().equals(text))
				return requestCategoryList(context, url, CategoryKeys.valueOf(root.getKey()));
		}
		throw new IOException("Unknown root category: " + text);
	}

	/**
	 * Fetches and caches the categories under a root, then fetches their product lists in
	 * parallel for getCategoryProductsMap.
	 */
	public ArrayList<Category> requestCategoryList(Context context, String url, CategoryKeys key) throws IOException
	{
		ArrayList<Category> categories = readCategories(url);
		CacheManager.writeObject(context, key.name(), getCountryPreference(context), categories);

		List<String> urls = new ArrayList<String>();
		for (Category category : categories)
			urls.add(category.getUrl());
		// Fetches the lists for all category URLs together and returns them keyed by URL.
		Map<String, List<Product>> urlToProducts = new ContentService().submitRequests(urls);

		HashMap<String, ArrayList<Product>> products = new HashMap<String, ArrayList<Product>>();
		for (Category category : categories)
		{
			List<Product> categoryProductList = urlToProducts.get(category.getUrl());
			// A category without a list in the result is left out, and a later category with the
			// same text overwrites an earlier one.
			if (categoryProductList != null)
				products.put(category.getText(), new ArrayList<Product>(categoryProductList));
		}
		synchronized (categoryProducts)
		{
			// Replaces the whole map for this key, so lists of an earlier fetch do not linger.
			categoryProducts.put(key, products);
		}
		return categories;
	}

	public ArrayList<Category> getCachedCategoryList(Context context, CategoryKeys key)
	{
		return readCache(context, key.name());
	}

	public HashMap<String, ArrayList<Product>> getCategoryProductsMap(CategoryKeys key)
	{
		synchronized (categoryProducts)
		{
			// Returns the stored inner map itself, or null when this key was never fetched.
			return categoryProducts.get(key);
		}
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Category> readCache(Context context, String key)
	{
		try
		{
			// Read with the same country as the write, so each marketplace sees only its own
			// lists.
			return (ArrayList<Category>) CacheManager.readObject(context, key, getCountryPreference(context));
		}
		catch (IOException e)
		{
			// A missing or unreadable cache reads as an empty list, so callers can iterate without
			// checks.
			return new ArrayList<Category>();
		}
		catch (ClassNotFoundException e)
		{
			return new ArrayList<Category>();
		}
	}

	/**
	 * One page of a product list: its products, its DVD and Blu-ray filters and the next page,
	 * under GenresFragment's keys.
	 */
	public Map<String, Object> requestCategoryProductList(String url) throws JsonProcessingException, IOException
	{
		JsonNode root = mapper.readTree(new String(getBytes(url), "UTF-8"));

		ArrayList<Product> products = new ArrayList<Product>();
		// path on a missing field gives a node that iterates as empty, so a page without products
		// yields an empty list.
		for (JsonNode node : root.path("products"))
			products.add(readProduct(node));

		HashMap<CategoryKeys, Category> filters = new HashMap<CategoryKeys, Category>();
		for (JsonNode node : root.path("filters"))
			filters.put(CategoryKeys.valueOf(node.path("key").asText()), readCategory(node));

		// An absent next gives null and no Page, which marks the last page.
		String next = root.path("next").asText(null);

		Map<String, Object> container = new HashMap<String, Object>();
		container.put(GenresFragment.EXTRA_GENRE_PRODUCTS, products);
		container.put(GenresFragment.EXTRA_GENRE_PRODUCT_FILTERS, filters);
		container.put(GenresFragment.EXTRA_GENRE_PRODUCT_LIST_NEXT, next == null ? null : new Page(next));
		return container;
	}

	public Map<String, Object> search(String query) throws JsonProcessingException, IOException
	{
		// The query is form-encoded, e.g. "star wars" becomes "star+wars".
		return requestCategoryProductList(getMarketplaceURL(getContext()) + "/search?q=" + URLEncoder.encode(query, "UTF-8"));
	}

	private ArrayList<Category> readCategories(String url) throws IOException
	{
		ArrayList<Category> categories = new ArrayList<Category>();
		for (JsonNode node : mapper.readTree(new String(getBytes(url), "UTF-8")).path("categories"))
			categories.add(readCategory(node));
		return categories;
	}

	private Category readCategory(JsonNode node)
	{
		// Missing fields read as empty text and false rather than failing.
		return new Category(node.path("key").asText(), node.path("label").asText(), node.path("text").asText(),
				node.path("url").asText(), node.path("hot").asBoolean());
	}

	private Product readProduct(JsonNode node)
	{
		Product product = new Product();
		product.setAsin(node.path("asin").asText());
		product.setGroup(node.path("group").asText());
		product.setAvailability(node.path("availability").asText());
		product.setDetailURL(node.path("detailurl").asText());
		product.setImageURL(node.path("imageurl").asText());
		// Unlike the other text fields, an absent release date stays null instead of becoming
		// empty text.
		product.setReleaseDate(node.path("releasedate").asText(null));
		product.setRuntime(node.path("runtime").asText());
		product.setTitle(node.path("title").asText());
		product.setDirectors(node.path("directors").asText());
		product.setStorageFormat(node.path("storageformat").asText());
		// A rating is attached only when the field exists; a missing ratingcount then reads as 0.
		if (node.has("rating"))
			product.setRating(new Rating(node.path("rating").asText(), node.path("ratingcount").asInt()));
		product.setAudienceRating(new AudienceRating(node.path("arating").asText()));
		return product;
	}

	/**
	 * The body at url; an IOException for any status but 200.
	 */
	public byte[] getBytes(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Accept", AmazonHttpHeaders.AcceptHeader);
		connection.setRequestProperty("Content-Type", AmazonHttpHeaders.ContentTypeHeader);
		connection.setRequestProperty("User-Agent", getUserAgent());
		try
		{
			int status = connection.getResponseCode();
			// Every status other than 200, even another 2xx, throws; the message has the form
			// "HTTP 404 for <url>", which callers pass on in their reports.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the body in 8 KB chunks until read returns -1 at end of stream.
			for (int read; (read = in.read(buffer)) != -1;)
				out.write(buffer, 0, read);
			in.close();
			return out.toByteArray();
		}
		finally
		{
			// Runs on success and on failure, so the connection is released either way.
			connection.disconnect();
		}
	}

	public void checkSunsetMessage(AsyncNotificationListener<UserSunsetMessage> listener)
	{
		// The sunset address of the current marketplace, e.g. the endpoint plus "/uk/sunset".
		new SunsetMessagingFetchTask(listener, new UserMessageService()).execute(getMarketplaceURL(getContext()) + "/sunset");
	}

	public synchronized MobileAnalyticsManager getAnalytics()
	{
		// Created lazily on first use and then reused for every caller.
		if (analytics == null)
			analytics = new MobileAnalyticsManager();
		return analytics;
	}
}
