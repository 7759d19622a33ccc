/*
 * Declares operations on friends, blocking, reports, profile edits, photo, icon and record
 * uploads, topics, user search, invites, version checks and feedback, with no implementation in
 * this interface. Several methods named for lists or config, such as getMyLoveUsers, getTopicList,
 * getSysCon, getNearbyUsers and refreshEasyUserList, return only a boolean or a count, not the
 * data itself.
 */
package com.landario.miyou.im.dao;

import android.graphics.Bitmap;

import com.landario.miyou.im.bean.Topic;
import com.landario.miyou.im.bean.User;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface WebDao {
    public boolean deleteFriend(String userPhone);

    public boolean reportSomeOne(String userPhone, String reason);

    public boolean setBan(String userPhone);

    public boolean removeBan(String userPhone);

    public boolean joinFriend(String userPhone);

    public Map<Integer, List<String>> getMySelf(boolean notifyMe);

    public User getUser(String userPhone);

    public boolean getMyLoveUsers(int pageNum);

    public boolean getLoveMeUsers(int pageNum);

    public boolean saveTopic(String title, String content, String parentId,
                             String topicName);

    public boolean getTopicList(String parentId, int pageNum);

    public List<Topic> getUserTopicList(String userPhone, int num);

    public List<User> getTopicJoinerList(String topicId, int num);

    public boolean joinTopic(String topicId, int op);

    public boolean isJoinTopic(String topicId);

    public List<User> searchUser(String nickname, String area, String sex,
                                 String Age);

    public boolean submitInviteCount(List<String> phones);

    public boolean uploadRecord(Map<String, String> params,
                                Map<String, File> files);

    public boolean uploadIcon(Bitmap iconBit);

    public boolean uploadPhoto(Bitmap iconBit, String photoName);

    public int submit();

    public boolean deletePhoto(String photoName);

    public boolean editMySelf(int op, String value);

    /**
     * Shares its name with CacheDao.getSysCon, which returns the config map; this one returns only
     * a boolean, as getTopicList does beside CacheDao.getTopicList.
     */
    public boolean getSysCon();

    public List<User> getBlackList(int num);

    public boolean refreshEasyUserList();

    public boolean backupFriend(String backupPhone, String userPhone);

    public Map<String, String> checkVersion();

    public boolean contactUs(String content);

    public boolean getNearbyUsers(int pageNum);

    public boolean downloadRecord(String url);

}
