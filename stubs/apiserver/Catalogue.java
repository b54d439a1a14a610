package apiserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.ConfigurationParam;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.data.api.User;

/**
 * Part of the replacement of the app's API server (see ApiServer): the catalogue it starts with.
 * Categories, road types per category, countries, altitude configuration sets, forum areas,
 * categories and topics, on-tour places, events and banner ads with their images, and one member
 * account (membership type 2) that created the events and places.
 */
class Catalogue
{
	static final String MEMBER_EMAIL = "gipfel@example.org";
	static final String MEMBER_PASSWORD = "alpen123";

	static void seed(ApiService _s)
	{
		String[] levels = { "leicht", "mittel", "schwer", "extrem" };
		String[] categories = { "MTB", "Skitour", "Wandern", "Rennrad" };
		for (int i = 0; i < categories.length; i++) {
			_s.m_categories.add(new Categories(i + 1, categories[i], i + 1, levels[0], levels[1], levels[2], levels[3]));
		}
		Object[][] roadTypes = { { 1, "Asphalt Hauptstraße", "FF00FF", false, 1 }, { 5, "Asphalt Nebenstraße/Radweg", "8B008B", false, 1 },
				{ 2, "Schotter", "008000", false, 1 }, { 3, "Trail", "E00000", false, 1 }, { 6, "Single Trail", "00008B", false, 1 },
				{ 4, "Tragen/Schieben", "000000", false, 1 }, { 7, "Aufstiegshilfe", "FF6600", true, 1 },
				{ 8, "Piste", "1E90FF", false, 2 }, { 9, "Skiroute", "FF8C00", false, 2 }, { 10, "Gelände", "8B4513", false, 2 },
				{ 11, "Lift", "FF6600", true, 2 }, { 12, "Forstweg", "008000", false, 3 }, { 13, "Wanderweg", "E00000", false, 3 },
				{ 14, "Alpiner Steig", "000000", false, 3 }, { 15, "Hauptstraße", "FF00FF", false, 4 }, { 16, "Nebenstraße", "8B008B", false, 4 } };
		for (Object[] r : roadTypes) {
			_s.m_roadTypes.add(new CategorieRoadType((Integer) r[0], (String) r[1], (String) r[2], (Boolean) r[3], (Integer) r[4]));
		}
		String[] countries = { "Deutschland", "Österreich", "Schweiz", "Italien", "Frankreich", "Slowenien" };
		for (int i = 0; i < countries.length; i++) {
			Country c = new Country();
			c.setId(i + 1);
			c.setName(countries[i]);
			_s.m_countries.add(c);
		}
		// parameters 1-8: max elevation values, outlier gradient up/down, tendency up/down,
		// calibration values, calibration time, tendency check
		configuration(_s, 1, "barometrisch", 5, 30, 30, 1, 1, 50, 300, 3);
		configuration(_s, 2, "GPS", 13, 20, 20, 2, 2, 100, 600, 6);
		configuration(_s, 3, "GT-I9300", 7, 25, 25, 1, 1, 80, 400, 4.5);
		configuration(_s, 4, "Nexus 4", 9, 25, 25, 2, 2, 80, 500, 5);

		ApiService.Account member = new ApiService.Account();
		member.id = _s.newId();
		member.email = MEMBER_EMAIL;
		member.nickname = "Gipfelstürmer";
		member.password = MEMBER_PASSWORD;
		member.countryId = 2;
		member.sport = 0;
		member.membertype = 2;
		member.rating = 4.5f;
		_s.m_accounts.add(member);
		User creator = member.user();

		String[][] areas = { { "Mountainbike", "Touren", "Technik" }, { "Skitouren", "Touren", "Lawinen und Sicherheit" },
				{ "Allgemein", "Die App", "Treffpunkt" } };
		for (int a = 0; a < areas.length; a++) {
			ForumArea area = new ForumArea();
			area.setId(a + 1);
			area.setName(areas[a][0]);
			_s.m_areas.add(area);
			for (int c = 1; c < areas[a].length; c++) {
				ForumCategory category = new ForumCategory();
				category.setId((a + 1) * 10 + c);
				category.setName(areas[a][c]);
				_s.m_forumCategories.put(category, a + 1);
			}
		}
		topic(_s, 101, 31, "Forenregeln", true, creator, "Bitte freundlich bleiben und beim Thema bleiben.");
		topic(_s, 102, 11, "Trails am Gardasee", false, creator, "Welche Trails könnt ihr rund um Riva empfehlen?");

		long day = 24L * 3600 * 1000, now = new Date().getTime();
		event(_s, "Bike-Festival Riva", "Rennen, Testräder und Touren am Gardasee", 1, creator, "Viale Rovereto 1", "38066", "Riva del Garda",
				45.885, 10.857, new Date(now + 20 * day), new Date(now + 23 * day), 0xD63A11);
		event(_s, "Skitourentag Hochkönig", "Lawinenkurs und geführte Touren", 2, creator, "Dorfstraße 5", "5761", "Maria Alm",
				47.405, 12.900, new Date(now + 60 * day), new Date(now + 60 * day), 0x11A0D6);
		event(_s, "Wandertreffen Allgäu", "Gemeinsame Gipfeltour auf den Grünten", 3, creator, "Marktplatz 1", "87509", "Immenstadt",
				47.560, 10.220, new Date(now + 10 * day), new Date(now + 10 * day), 0x2E8B57);

		place(_s, "Kaiseralm", "bewirtschaftete Almhütte mit Brotzeit", 353, creator, "Alm 1", "6352", "Ellmau", 47.53, 12.29, 0x8B4513);
		place(_s, "Hotel Seeblick", "Bikehotel mit Werkstatt und Waschplatz", 129, creator, "Seeweg 3", "6100", "Seefeld", 47.33, 11.19, 0x4169E1);
		place(_s, "Bikeladen Mitte", "Ersatzteile und Verleih", 376, creator, "Hauptstraße 12", "83324", "Ruhpolding", 47.76, 12.64, 0xDAA520);
		place(_s, "Jausenstation Sonnblick", "Speck, Käse und Apfelsaft", 150, creator, "Bergweg 8", "5020", "Salzburg", 47.80, 13.04, 0xB22222);

		banner(_s, 1, false, 320, 50, 0x1197D6, false);
		banner(_s, 2, false, 320, 50, 0xF28C28, false);
		banner(_s, 3, true, 480, 800, 0x2E8B57, true);
		banner(_s, 4, false, 320, 50, 0x7B3FA0, true);
	}

	private static void configuration(ApiService _s, int _id, String _text, double... _values)
	{
		List<ConfigurationParam> params = new ArrayList<>();
		for (int i = 0; i < _values.length; i++) {
			ConfigurationParam p = new ConfigurationParam();
			p.setId(i + 1);
			p.setValue((int) Math.round(_values[i] * 1000000));
			params.add(p);
		}
		ConfigurationParamContainer c = new ConfigurationParamContainer();
		c.setId(_id);
		c.setText(_text);
		c.setParams(params.toArray(new ConfigurationParam[0]));
		_s.m_configurations.add(c);
	}

	private static void topic(ApiService _s, int _id, int _category, String _name, boolean _locked, User _user, String _text)
	{
		ForumTopic t = new ForumTopic();
		t.setId(_id);
		t.setName(_name);
		t.setLocked(_locked);
		_s.m_topics.put(t, _category);
		List<com.zalledor.upmove.data.api.ForumAnswer> answers = new ArrayList<>();
		answers.add(ApiService.answer(_user, _name, _text));
		_s.m_answers.put(_id, answers);
	}

	private static POILocation location(String _street, String _postal, String _city)
	{
		POILocation l = new POILocation();
		l.setStreet(_street);
		l.setPostalCode(_postal);
		l.setCity(_city);
		return l;
	}

	private static void event(ApiService _s, String _name, String _text, int _category, User _user, String _street, String _postal,
			String _city, double _lat, double _lon, Date _start, Date _end, int _colour)
	{
		Event e = new Event();
		e.setName(_name);
		e.setDescription(_text);
		e.setCategoryId(_category);
		e.setUser(_user);
		e.setLocation(location(_street, _postal, _city));
		e.setDateStart(_start);
		e.setDateEnd(_end);
		e.setThumbnailUrl(_s.putImage("event" + _s.m_events.size() + ".png", Png.solid(96, 96, _colour)));
		_s.m_events.add(new ApiService.Place<>(e, _name, _text + " " + _city, _category, _lat, _lon));
	}

	private static void place(ApiService _s, String _name, String _text, int _category, User _user, String _street, String _postal,
			String _city, double _lat, double _lon, int _colour)
	{
		OnTour o = new OnTour();
		o.setName(_name);
		o.setDescription(_text);
		o.setCategoryId(_category);
		o.setUser(_user);
		o.setLocation(location(_street, _postal, _city));
		o.setThumbnailUrl(_s.putImage("ontour" + _s.m_onTour.size() + ".png", Png.solid(96, 96, _colour)));
		_s.m_onTour.add(new ApiService.Place<>(o, _name, _text + " " + _city, _category, _lat, _lon));
	}

	private static void banner(ApiService _s, int _id, boolean _fullscreen, int _w, int _h, int _colour, boolean _once)
	{
		BannerAd ad = new BannerAd();
		ad.id = _id;
		ad.bannerUrl = _s.putImage("banner" + _id + ".png", Png.solid(_w, _h, _colour));
		ad.bannerUrls = new String[] { ad.bannerUrl };
		ad.linkUrl = "https://www.example.org/angebot" + _id;
		ad.displayDuration = 5;
		ad.displayDurationMilliseconds = 5000;
		ad.onlyShowOnce = _once;
		_s.m_banners.put(ad, _fullscreen);
		_s.m_bannerViews.put(_id, 0);
	}
}
