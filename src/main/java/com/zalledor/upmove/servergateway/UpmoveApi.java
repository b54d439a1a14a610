package com.zalledor.upmove.servergateway;

import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.api.AccountData;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.data.api.GetActivityDataParameter;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.PurchaseItem;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.data.parameter.AddPurchaseParameter;
import com.zalledor.upmove.data.parameter.CreateForumEntryParameter;
import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.data.parameter.FindEventsParameter;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.FindUserParameter;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.data.parameter.GetCategorieRoadTypesParameter;
import com.zalledor.upmove.data.parameter.GetCommunityMessagesParameter;
import com.zalledor.upmove.data.parameter.GetConfigurationParamAndroidParameter;
import com.zalledor.upmove.data.parameter.GetForumCategoriesParameter;
import com.zalledor.upmove.data.parameter.GetForumTopicsParameter;
import com.zalledor.upmove.data.parameter.GetMessagesParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.data.parameter.SendBlogEntryParameter;
import com.zalledor.upmove.data.parameter.SendMessageParameter;
import com.zalledor.upmove.data.parameter.SendPushTokenParameter;
import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.data.parameter.UploadActivityParameter;
import com.zalledor.upmove.data.parameter.UploadLapCoordinatesParameter;
import com.zalledor.upmove.data.parameter.UploadTrackParameter;
import com.zalledor.upmove.data.parameter.ViewForumTopicParameter;
import com.zalledor.upmove.data.parameter.ViewMessageParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;

/**
 * Server operations offered through the gateway. Each method takes at most one parameter object,
 * and list results come back as arrays. No method declares a checked exception, so implementations
 * can report failures only through unchecked exceptions or return values.
 */
public interface UpmoveApi {
		
	/**
	 * Upmove List of Android configuration params
	 */
	public ConfigurationParamContainer[] GetConfigurationParamAndroid(
			GetConfigurationParamAndroidParameter _params);
	
	
	/**
	 * Finds Tracks
	 */
	public Track[] FindTracks(FindTracksParameter _params);

		
	/**
	 * Gets a list of all categories.
	 */
	public Categories[] GetCategories();
	
	public void test();

	
	/**
	 * Gets a list of all countries.
	 */
	public Country[] GetCountryList();

	/**
	 * Registers a new user and returns a userId.
	 */
	public Integer Register(RegisterParameter _params);

	/**
	 * Returns account data
	 */
	public AccountData GetAccountData();

	/**
	 * Sends a message.
	 */
	public void SendMessage(SendMessageParameter _params);

	/**
	 * Gets a list of messages send to this account.
	 */
	public MyMessage[] GetMessages(GetMessagesParameter _params);

	/**
	 * Sets message to read.
	 */
	public void ViewMessage(ViewMessageParameter _params);

	/**
	 * Searches registered users.
	 */
	public User[] FindUser(FindUserParameter _params);

	/**
	 * Gets list of user's friends.
	 */
	public User[] GetFriends();

	/**
	 * Uploads a track to the server.
	 */
	public Track UploadTrack(UploadTrackParameter _params);

	/**
	 * Updates the information for a track.
	 */
	public void UpdateTrack(UpdateTrackParameter _params);

	/**
	 * Uploads activity and laps for a track to the server.
	 */
	public Activity UploadActivity(UploadActivityParameter _params);

	/**
	 * Gets all activities.
	 */
	public Activity[] GetActivities();

	/**
	 * Deletes a track.
	 */
	public Boolean DeleteTrack(DeleteTrackParameter _params);

	/**
	 * Gets the data of an activity.
	 */
	public Activity GetActivityData(GetActivityDataParameter _params);

	/**
	 * CommunityMessage list for user.
	 */
	public CommunityMessage[] GetCommunityMessages(
			GetCommunityMessagesParameter _params);

	/**
	 * Finds on-tour entries.
	 */
	public OnTour[] FindOnTour(FindOnTourParameter _params);

	/**
	 * CategorieRoadTypeList.
	 */
	public CategorieRoadType[] GetCategorieRoadTypes(
			GetCategorieRoadTypesParameter _params);

	/**
	 * DownloadTrackData.
	 */
	public TrackData DownloadTrackData(DownloadTrackDataParameter _params);

	/**
	 * Forum Area List.
	 */
	public ForumArea[] GetForumAreas();

	/**
	 * Forum CategoriesList.
	 */
	public ForumCategory[] GetForumCategories(GetForumCategoriesParameter _params);

	/**
	 * Forum TopicList.
	 */
	public ForumTopic[] GetForumTopics(GetForumTopicsParameter _params);

	/**
	 * CreateForumEntry.
	 */
	public void CreateForumEntry(CreateForumEntryParameter _params);

	/**
	 * ViewForumTopic.
	 */
	public ForumAnswer[] ViewForumTopic(ViewForumTopicParameter _params);

	/**
	 * event list
	 */
	public Event[] FindEvents(FindEventsParameter _params);

	/**
	 * upload lap coordinates
	 */
	public Lap UploadLapCoordinates(UploadLapCoordinatesParameter _params);

	/**
	 * add a purchase
	 */
	public PurchaseItem AddPurchase(AddPurchaseParameter _params);

	/**
	 * send a blog entry
	 */
	public void SendBlogEntry(SendBlogEntryParameter _params);

	
	/**
	 * send the push token
	 */
	public void SendPushToken(SendPushTokenParameter _params);

	
	/**
	 * get banner ads
	 */
	public BannerAd[] GetBannerAds(GetBannerAdsParameter _params);
	
	/**
	 * update whether banner ads are shown
	 */
	public void UpdateShowBannerAds(UpdateShowBannerAdsParameter _params);
	
	/**
	 * get track profile (alinement and altitude)
	 */
	public TrackProfileData[] DownloadTrackProfileData(DownloadTrackProfileDataParameter _params);
	
	
	
	/**
	 * mark as downloaded
	 */
	public MarkAsDownloadedResponse MarkAsDownloaded(MarkAsDownloadedParameter _params);	
	
	
	
		  
}
