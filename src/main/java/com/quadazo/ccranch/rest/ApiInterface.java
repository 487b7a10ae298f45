/*
 * Declares the app's REST endpoints for Retrofit; each method pairs an HTTP verb and path with the
 * model its response body is parsed into. The Retrofit instance from ApiClient.getClient()
 * implements it, resolving every relative path against the base URL and adding the auth headers.
 * Path values are URL-encoded into the path, and a null path value makes Retrofit throw when the
 * call is built. Query parameters whose value is null are left out. Several paths back more than
 * one method, which differ only in their parameters or in the model used to read the reply.
 */
package com.quadazo.ccranch.rest;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.model.AnnouncementResponse;
import com.quadazo.ccranch.model.BeaconsModel;
import com.quadazo.ccranch.model.CardModel;
import com.quadazo.ccranch.model.ChatModel;
import com.quadazo.ccranch.model.CheckinNearyByPlacesModel;
import com.quadazo.ccranch.model.CheckinResModel;
import com.quadazo.ccranch.model.CommonResponse;
import com.quadazo.ccranch.model.ConditionalRolesResModel;
import com.quadazo.ccranch.model.EventsResponse;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.GuestFobIdResModel;
import com.quadazo.ccranch.model.LinkedFamilyMembersModel;
import com.quadazo.ccranch.model.MemoryModel;
import com.quadazo.ccranch.model.MenuEventsResponse;
import com.quadazo.ccranch.model.NearByPlaces;
import com.quadazo.ccranch.model.PendingCheckinsResModel;
import com.quadazo.ccranch.model.ReservationModel;
import com.quadazo.ccranch.model.ReservedDateModel;
import com.quadazo.ccranch.model.SingleEventResponse;
import com.quadazo.ccranch.model.SinglePAResponse;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.model.UserRequestModel;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.model.ZendeskActionModel;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiInterface {
    @GET("beacons")
    Call<BeaconsModel> getBeconsList();

    /**
     * The id fills one path segment. The reply is read as a raw JsonObject, so a top-level JSON
     * value that is not an object makes the converter fail and the call goes to onFailure.
     */
    @GET("beacons/{beconid}")
    Call<JsonObject>  getBecons(@Path("beconid")String becon_id);

    @GET("announcements")
    Call<AnnouncementResponse> getAnnouncements();

    /**
     * Request bodies go through ApiClient's Gson, which writes null members as JSON null instead
     * of dropping them.
     */
    @POST("users/track_ble")
    Call<JsonObject> trackBle(@Body JsonObject params);

    @GET("users/guest_fob_ids")
    Call<GuestFobIdResModel> getGuestFobIds(@Query("mobile_id_information") String mobile_id_information);

    @GET("users/conditional_roles")
    Call<ConditionalRolesResModel> getConditionalRoles();


    /**
     * Same path as getConditionalRoles; a null mobile_id_information drops the parameter, which
     * makes this the same request.
     */
    @GET("users/conditional_roles")
    Call<ConditionalRolesResModel> getRolesForGuest(@Query("mobile_id_information") String mobile_id_information);

    @GET("version")
    Call<JsonObject> GetCurrentVersionName();

    /**
     * lat and lng are boxed, so null leaves them out, while distance and accuracy are primitives
     * and are always sent. For example, getNearByPlaces(null, null, 500, 10.0) sends only
     * distance=500&accuracy=10.0.
     */
    @GET("places")
    Call<NearByPlaces> getNearByPlaces(@Query("lat")Double lat, @Query("lng")Double lng,
                                       @Query("distance")int distance, @Query("accuracy")double accuracy);

    @GET("clubs")
    Call<JsonObject> getClubs();

    @GET("clubs/{park_id}")
    Call<JsonObject> getSingleClubsDetails(@Path("park_id")int myPlaceId);

    @GET("retails/{retail_id}")
    Call<JsonObject> getSingleRetailsDetails(@Path("retail_id")int retail_id);

    @POST("clubs/{club_id}/membership")
    Call<JsonObject> enrollClub(@Path("club_id")String club_id);

    @POST("retails/{retail_id}/membership")
    Call<JsonObject> enrollRetails(@Path("retail_id")String retail_id);

    @DELETE("clubs/{club_id}/membership")
    Call<JsonObject> cancelEnrollClub(@Path("club_id")String club_id);

    @DELETE("retails/{retail_id}/membership")
    Call<JsonObject> cancelEnrollRetails(@Path("retail_id")String retail_id);

    @GET("clubs/joined")
    Call<JsonObject> clubsJoined();

    /**
     * Same places path as getNearByPlaces, sent with no query parameters and read as a raw
     * JsonObject.
     */
    @GET("places")
    Call<JsonObject> getPlaces();

    @GET("places/list")
    Call<JsonObject> getPlacesBySmartButton(@Query("smart_button_id")String smartButtonId);

    @GET("places/mine")
    Call<JsonObject> getMinePlace();

    @GET("places/{park_id}")
    Call<JsonObject> getSingleParkDetails(@Path("park_id")int myPlaceId);

    @GET("places/{place_id}/reservations/{date}/timetable")
    Call<ReservationModel> getReservations(@Path("place_id") String parkId, @Path("date") String date);

    /**
     * Same timetable path as getReservations, plus service_id; a null service_id makes the two
     * requests identical.
     */
    @GET("places/{place_id}/reservations/{date}/timetable")
    Call<ReservationModel> getServiceTimeSlots(@Path("place_id") String parkId, @Path("date") String date,@Query("service_id") String service_id);

    /**
     * month is a path segment and service_id an optional query parameter, left out when null.
     */
    @GET("places/{place_id}/reservations/{month}/reserved_dates")
    Call<ReservedDateModel> getReservedDateByMonths(@Path("place_id") String parkId, @Path("month")String month, @Query("service_id") String service_id);


    @POST("places/{place_id}/reservations/{date}/{time}")
    Call<ResponseBody> ReservePark(@Path("place_id") String parkId, @Path("date") String date,@Path("time") String time);

    @POST("places/{place_id}/reservations/{date}/{time}")
    Call<ResponseBody> ReservePark(@Path("place_id") String parkId, @Path("date") String date,@Path("time") String time, @Body JsonObject params);

    @POST("places/{place_id}/reservations/{date}/{time}")
    Call<ResponseBody> ReserveServicePark(@Path("place_id") String parkId, @Path("date") String date,@Path("time") String time, @Body JsonObject params);


    @DELETE("places/{place_id}/reservations/{date}/{time}")
    Call<ResponseBody> CancelReservePark(@Path("place_id") String parkId, @Path("date") String date,@Path("time") String time);


    @PUT("profiles")
    Call<UserResponse> updateUser(@Body JsonObject params);

    @PUT("profile/password")
    Call<JsonObject> updatePassword(@Body JsonObject params);

    @GET("users/me")
    Call<UserResponse> getCurrentUserDetail();

    @GET("users/linked_users")
    Call<LinkedFamilyMembersModel> getLinkedUsers();

    /**
     * Same linked_users endpoint as getLinkedUsers, read into a different model; which fields get
     * filled depends on how each model maps the JSON.
     */
    @GET("users/linked_users")
    Call<FollowingUsersResponse> getAllFamilyMember();



    /**
     * ApiClient adds an Authorization header only if a token was saved when the client was built,
     * so this request can go out with just the app name header.
     */
    @POST("auth")
    Call<UserResponse> doLogin(@Body JsonObject params);

    @GET("users/{user_id}/followers")
    Call<FollowingUsersResponse> getFollowingToMeUsers(@Path("user_id")String user_id);

    @GET("users/{user_id}/followings")
    Call<FollowingUsersResponse> getFollowingByMeUsers(@Path("user_id")String user_id);

    @GET("users")
    Call<FollowingUsersResponse> getFollowingUsers();

    @POST("auth/sign_up")
    Call<UserResponse> doRegister(@Body JsonObject params);

    @POST("users/create_marketplace_signup")
    Call<UserResponse> singUpFollow(@Body JsonObject params);

    @POST
    Call<Void> doForgot(@Url String path, @Body JsonObject params);

    /**
     * After this succeeds, the cached client keeps sending the old token until
     * ApiClient.setClient() forces a rebuild.
     */
    @DELETE("auth")
    Call<Void> logout();

    @GET("events/reserved")
    Call<EventsResponse> getSavedEvents();

    @GET("events")
    Call<EventsResponse> getForYouEvents();

    @GET("events/mine")
    Call<EventsResponse> getMyRanchLife(@Query("guest_experience_id") String guestId);

    /**
     * Overload of the guest_experience_id version; passing null there sends this same request.
     */
    @GET("events/mine")
    Call<EventsResponse> getMyRanchLife();

    @GET("events/all")
    Call<EventsResponse> getAllEvents();

    @GET("events/upcoming")
    Call<EventsResponse> getUpcomingEvents();

    @GET("events/programming")
    Call<EventsResponse> getAllProgramming();

    @GET("events/dining")
    Call<EventsResponse> getAllRecurringDining();

    @GET("events/fitness")
    Call<EventsResponse> getAllRecurringFitness();

    @GET("events/following")
    Call<EventsResponse> getFollowingEvents();

    /**
     * Each map entry becomes a query parameter, and each flag its own flags[] parameter; Retrofit
     * rejects null keys or values.
     */
    @GET("events/list")
    Call<EventsResponse> getEventListing(@QueryMap Map<String, String> params, @Query("flags[]") List<String> flags);

    @GET("menus")
    Call<ResponseBody> getCustomMenus();

    @GET("menus/{id}")
    Call<MenuEventsResponse> getMenuEventDetails(@Path("id") int id);

    /**
     * Same menus/{id} endpoint as getMenuEventDetails, read as a raw JsonObject instead of
     * MenuEventsResponse.
     */
    @GET("menus/{id}")
    Call<JsonObject>getMenuPlaceDetails(@Path("id") int id);

    @GET("events/{event_id}")
    Call<SingleEventResponse> getSingleEventDetails(@Path("event_id")int event_id);

    @PUT("events/{event_id}/claim")
    Call<SingleEventResponse> claimOffer(@Path("event_id")int event_id);

    @POST
    Call<SingleEventResponse> subscribeEvent(@Url String url);

    @POST
    Call<SingleEventResponse> toggleFollowEvent(@Url String url, @Body JsonObject object);

    @POST
    Call<SingleEventResponse> toggleSaveEvent(@Url String url, @Body JsonObject object);

    @POST
    Call<SingleEventResponse> reserveEvent(@Url String url, @Body JsonObject object);

    @POST
    Call<CommonResponse> toggleUserFollowing(@Url String url, @Body JsonObject object);

    @POST
    Call<SinglePAResponse> togglePlaceReservation(@Url String url, @Body JsonObject object);

    /**
     * The id is a String here, while getSingleEventDetails takes an int; both end up as the same
     * text in the path.
     */
    @DELETE("events/{event_id}/subscription")
    Call<SingleEventResponse> cancelSubscription(@Path("event_id")String event_id);

    @DELETE("events/{event_id}/reservation")
    Call<SingleEventResponse> cancelEvent(@Path("event_id")String event_id);

    @GET("user_requests")
    Call<UserRequestModel> getUserRequests();

    /**
     * With an id, getUserRequests fetches a single request and reads it as ChatModel; without one,
     * it lists requests.
     */
    @GET("user_requests/{id}")
    Call<ChatModel> getUserRequests(@Path("id")String id);

    @PUT("user_requests/{id}")
    Call<ChatModel> putUserRequests(@Path("id")String id, @Body JsonObject object);

    @POST("user_requests/{id}/messages")
    Call<ChatModel> sendChatMessage(@Path("id")String id, @Body JsonObject object);

    /**
     * The RequestBody is sent as given, bypassing Gson, and its own media type becomes the
     * request's Content-Type.
     */
    @POST("user_requests/{id}/uploads")
    Call<ChatModel> postImage(@Path("id") String id, @Body RequestBody file);

    @POST("user_requests/{id}/run/undo")
    Call<ResponseModel> undoChat(@Path("id") String id);

    @POST("user_requests")
    Call<ChatModel> doUserRequests(@Body JsonObject object);

    /**
     * Three methods post to smart_buttons/run/{ticket}. The method chosen fixes the reply model,
     * and postZendesk sends no body.
     */
    @POST("smart_buttons/run/{ticket}")
    Call<SmartButtonModel.Hint> postAccessCodeParams(@Path("ticket") String code, @Body JsonObject object);

    @POST("smart_buttons/run/{ticket}")
    Call<ZendeskActionModel> postZendeskWithParams(@Path("ticket") String code, @Body JsonObject object);

    @POST("smart_buttons/run/{ticket}")
    Call<ZendeskActionModel> postZendesk(@Path("ticket") String code);

    /**
     * The same run route as above, with the ticket segment fixed to place-checkin.
     */
    @POST("smart_buttons/run/place-checkin")
    Call<CheckinResModel> checkinUsers(@Body JsonObject object);

    @POST("profiles/ephemeral_keys")
    Call<JsonObject> getEphemeralKeys(@Body JsonObject object);

    @GET("users")
    Call<FollowingUsersResponse> filterUsersByClub(@Query("club_id") String club_id);

    @POST("profiles/add_payment_method")
    Call<CommonResponse> addPayment(@Body JsonObject object);

    @POST("auth/guest")
    Call<UserResponse> doGuestLogin(@Body JsonObject params);


    @POST("auth/login_with_social")
    Call<UserResponse> loginWithSocial(@Body JsonObject params);

    @POST("payments")
    Call<ResponseBody> performPayment(@Body JsonObject payment);

    @GET("smart_buttons")
    Call<SmartButtonModel> getSmartButtons(@Query("scope") String scope,@Query("scope_object_id") String scope_object_id);

    @POST("beacons/{id}/track")
    Call<ResponseBody> trackBeacon(@Path("id") String id);

    @GET("users")
    Call<FollowingUsersResponse> getFollowingSmartButtonUsers(@Query("user_role_id") String userRoleId);

    /**
     * The users endpoint is reused with different filters, each sending only its own parameters.
     * Nulls are dropped, so getSearchUsers(q, null) searches by q alone.
     */
    @GET("users")
    Call<FollowingUsersResponse> getSearchUsers(@Query("q")String q,@Query("occurrence_id")String eventID);

    @GET("users")
    Call<FollowingUsersResponse> getSearchUsersevents(@Query("q")String q,@Query("event_id")String eventID);

    @GET("users/{user_id}")
    Call<UserResponse> getUserDetail(@Path("user_id")String userId);

    @POST("user_requests/{id}/confirm_download")
    Call<ChatModel> fileDownloadRequest(@Path("id")String id, @Body JsonObject object);

    @GET("profile/square/credit_cards")
    Call<CardModel> getSquareCardList();

    /**
     * The card id fills a path segment; deleting and activating both read their reply as
     * CardModel.
     */
    @DELETE("profile/square/credit_cards/{card_id}")
    Call<CardModel> Deletecard(@Path("card_id")String card_id);
    
    @POST("profile/square/credit_cards/{card_id}/activate")
    Call<CardModel> Selectcard(@Path("card_id")String card_id);

    @POST("profile/square/credit_cards")
    Call<CardModel> StoreCreditcard(@Body JsonObject params);

    @POST("profile/credit_cards/sync")
    Call<ResponseBody> SyncCard();

    /**
     * lat and lng are Strings here and are sent exactly as passed, unlike the Double coordinates
     * elsewhere.
     */
    @GET("smart_buttons/nearest_places")
    Call<CheckinNearyByPlacesModel> getNearbyPlacesCheckIn(@Query("lat")String lat, @Query("lng")String lon);

    @GET("users/pending_place_checkins")
    Call<PendingCheckinsResModel> getPendingPlaceCheckins();



    /**
     * Same raw RequestBody upload as postImage, sent to the memory given by the id.
     */
    @POST("memories/{id}/upload")
    Call<JsonObject> memoryFiles(@Path("id") String id, @Body RequestBody file);

    @POST("memories")
    Call<JsonObject> createMemory(@Body JsonObject params);

    /**
     * Null lat or lng is left out, but the primitive accuracy is always sent; getAllMemories hits
     * the same path with no parameters.
     */
    @GET("memories")
    Call<MemoryModel> getMemory(@Query("lat")Double lat,@Query("lng")Double lng,
                                @Query("accuracy")double accuracy);

    @GET("memories/my")
    Call<MemoryModel> getMineMemory(@Query("lat")Double lat,@Query("lng")Double lng);

    @GET("memories")
    Call<MemoryModel> getAllMemories();
}
