/*
 * Tests DaoManager against the Robolectric application's database. An insert with an existing key
 * replaces the whole row. Share queries filter on the isShare flag and keep insertion order.
 * History queries select by user, group and an inclusive time range.
 */
package com.group.organizer.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.HistoryTrack;
import com.group.organizer.dao.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    /**
     * The DaoManager singleton for the current Robolectric application, used by every test and by
     * the track helper.
     */
    private final DaoManager dao = DaoManager.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Builds a row without saving it. The caller decides whether to insert it alone or in a list.
     */
    private static GroupMember member(String groupId, String userId, boolean share) {
        GroupMember m = new GroupMember();
        m.setGroupId(groupId);
        m.setUserId(userId);
        m.setIsShare(share);
        return m;
    }

    /**
     * Inserts the track immediately, always in group g1, and returns the same object. Any later
     * change needs updateHistoryTrack.
     */
    private HistoryTrack track(String userId, long time, double lat) {
        HistoryTrack t = new HistoryTrack();
        t.setUserId(userId);
        t.setGroupId("g1");
        t.setLatitude(lat);
        t.setUpdateTime(time);
        dao.insertHistoryTrack(t);
        return t;
    }

    @Test
    public void insertReplacesRowsWithTheSameKey() {
        GroupMember first = member("g1", "u1", true);
        first.setUpdateTime(1000L);
        dao.insertGroupMember(first);
        GroupMember again = member("g1", "u1", false);
        again.setUserName("Ann");
        dao.insertGroupMember(again);
        dao.insertGroupMember(member("g2", "u1", true));

        List<GroupMember> g1 = dao.queryGroupMemberList("g1");
        assertEquals(1, g1.size());
        assertEquals("Ann", g1.get(0).getUserName());
        assertFalse(g1.get(0).getIsShare());
        // The second insert replaced the whole row, so fields it left unset, such as updateTime,
        // are null rather than kept from the first insert.
        assertNull(g1.get(0).getUpdateTime());
        // u1 now has two rows, g1 unshared and g2 shared, so exactly one of them appears in each
        // share query.
        assertEquals(2, dao.queryShareGroupList("u1", true).size() + dao.queryShareGroupList("u1", false).size());

        User user = new User();
        user.setUserId("u1");
        user.setName("a");
        dao.insertUser(user);
        user.setName("b");
        dao.insertUser(user);
        // Users are also replaced by userId, so the second insert overwrites the name.
        assertEquals("b", dao.queryUser("u1").getName());
        assertNull(dao.queryUser("u2"));
        // A null group id matches no row and returns null.
        assertNull(dao.queryGroupMember(null, "u1"));
    }

    @Test
    public void shareQueriesFilterByFlag() {
        dao.insertGroupMemberList(Arrays.asList(member("g1", "u1", true), member("g1", "u2", false),
                member("g1", "u3", true), member("g2", "u1", true), member("g3", "u1", false)));

        List<GroupMember> sharing = dao.queryShareMemberList("g1", true);
        // Only the rows flagged true are returned, in insertion order: u1 and u3, but not u2.
        assertEquals(Arrays.asList("u1", "u3"), Arrays.asList(sharing.get(0).getUserId(), sharing.get(1).getUserId()));
        List<GroupMember> mine = dao.queryShareGroupList("u1", true);
        assertEquals(Arrays.asList("g1", "g2"), Arrays.asList(mine.get(0).getGroupId(), mine.get(1).getGroupId()));
        // An unknown group gives an empty list, not null.
        assertEquals(0, dao.queryShareMemberList("none", true).size());
    }

    @Test
    public void historyBetweenTimesAndNewestPoint() {
        track("u1", 3000, 3);
        track("u1", 1000, 1);
        track("u1", 5000, 5);
        track("u2", 4000, 4);
        HistoryTrack edited = track("u1", 2000, 2);
        edited.setExtra("Main St");
        dao.updateHistoryTrack(edited);

        // Both ends of the range are inclusive: u1's tracks at 1000, 2000 and 3000 are returned in
        // ascending time order. The track at 5000 and u2's track are left out.
        List<HistoryTrack> list = dao.queryHistoryTrackList("u1", "g1", 1000, 3000);
        assertEquals(3, list.size());
        assertEquals(1000, list.get(0).getUpdateTime());
        assertEquals("Main St", list.get(1).getExtra());
        assertEquals(3000, list.get(2).getUpdateTime());

        // The newest u1 point between 0 and 4000 is the one at 3000 with latitude 3. u2's point at
        // 4000 does not count.
        assertEquals(3, dao.queryHistoryTrack("u1", "g1", 0, 4000).getLatitude(), 0);
        assertNull(dao.queryHistoryTrack("u1", "g1", 6000, 9000));
    }
}
