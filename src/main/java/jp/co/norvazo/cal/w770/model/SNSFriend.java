/*
 * Common holder for a friend from Twitter or Instagram, with one converter for each service's
 * result. Both converters return a new list, never null. Neither converter fills iconBitmap, and
 * isChecked starts false.
 */
package jp.co.norvazo.cal.w770.model;

import android.graphics.Bitmap;

import com.twitter.sdk.android.core.models.User;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSFriend {
    /**
     * ユーザId
     */
    public String snsId = null;
    /**
     * 名前
     */
    public String name = null;
    /**
     * アイコンのurl
     */
    public String iconUrl = null;
    /**
     * アイコンのbuffer
     */
    public Bitmap iconBitmap = null;
    /**
     *
     * 選択フラグ
     */
    public boolean isChecked = false;


    /**
     * TwitterApiの結果からSNSFriendに変換するユーティリティ
     */
    public static List<SNSFriend> convertFromTwitterFriendList(List<User> users) {
        List<SNSFriend> snsFriendList = new ArrayList<>();
        // A null user list gives an empty list. The numeric user id is stored as a string.
        if (users != null) {
            for (int index = 0; index < users.size(); index++) {
                SNSFriend user = new SNSFriend();
                User friend = users.get(index);
                user.snsId = String.valueOf(friend.id);
                user.name = friend.name;
                user.iconUrl = friend.profileImageUrl;
                snsFriendList.add(user);
            }
        }
        return snsFriendList;
    }

    /**
     * InstagramApiのフレンドリストの結果からSNSFriendに変換するユーティリティ
     */
    public static List<SNSFriend> parseInstagramFriendsResult(String instagramFriendsResult) {
        List<SNSFriend> snsFriendList = new ArrayList<>();
        // Null or empty input, or JSON without a data array, gives an empty list.
        if (instagramFriendsResult != null && !instagramFriendsResult.isEmpty()) {
            try {
                JSONObject jsonsObject = new JSONObject(instagramFriendsResult);
                if (!jsonsObject.isNull("data")) {
                    JSONArray list = jsonsObject.getJSONArray("data");
                    for (int idx = 0; idx < list.length(); ++idx) {
                        SNSFriend user = new SNSFriend();
                        JSONObject friend = list.getJSONObject(idx);
                        // A missing or null field leaves name or iconUrl null, and snsId is not
                        // set on this path.
                        if (!friend.isNull("username")) {
                            user.name = friend.getString("username");
                        }
                        if (!friend.isNull("profile_picture")) {
                            user.iconUrl = friend.getString("profile_picture");
                        }
                        snsFriendList.add(user);
                    }
                }
            } catch (Exception e) {
                // Any parsing error clears the list, so the result holds every entry or none,
                // never part of the list.
                Logger.printStackTrace(e);
                snsFriendList.clear();
            }
        }
        return snsFriendList;
    }
}
