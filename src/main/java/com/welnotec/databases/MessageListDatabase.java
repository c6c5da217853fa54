package com.welnotec.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.welnotec.models.MessagesListItem;
import com.welnotec.models.User;
import com.welnotec.rest.API.Messages;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Keeps one database file per user, named from the user id; user 42, for example, gets
 * message_list_42. Instances are shared and counted through getInstance and close.
 */
public class MessageListDatabase extends OrmLiteSqliteOpenHelper {

    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "message_list_%d";

    /**
     * Keyed by user id. An entry lasts from the first getInstance until the matching last close.
     */
    private static final SparseArray<MessageListDatabase> instances = new SparseArray<>();

    private final int userId;
    /**
     * Next orderIndex to hand out. Values rise with each stored item, so getItems returns the
     * newest first.
     */
    private int orderIndex;
    private int instanceCounter;

    private RuntimeExceptionDao<MessagesListItem, Integer> dao;

    private MessageListDatabase(Context context, int userId) {
        super(context.getApplicationContext(), genName(userId), null, DATABASE_VERSION);
        this.userId = userId;
        // Numbering continues after the largest stored index. An empty table reads as 0, so
        // numbering starts at 1.
        orderIndex = loadMaxOrderIndex() + 1;

        // Shift stored indexes down when the counter gets close to overflowing
        if (orderIndex > Integer.MAX_VALUE / 2) {
            int min = loadMinOrderIndex();
            // Shift only when the span of stored values is smaller than min, so every value stays
            // positive. For example, min 1,500,000,000 and counter 1,600,000,000 move the rows to
            // 0..99,999,999 and the counter to 100,000,000.
            if (orderIndex - min < min) {
                fixOrderIndex(min);
                orderIndex -= min;
            }
        }
    }

    public static MessageListDatabase getInstance(Context context, int userId) {
        MessageListDatabase instance = instances.get(userId);
        if (instance == null) {
            instance = new MessageListDatabase(context, userId);
            instances.put(userId, instance);
        }
        // Every getInstance call must be paired with exactly one close.
        instance.instanceCounter += 1;
        return instance;
    }

    @Override
    public void close() {
        // The helper closes and leaves the cache only when the last holder releases it. A later
        // getInstance opens a fresh one.
        instanceCounter--;
        if (instanceCounter == 0) {
            super.close();
            instances.remove(userId);
        }
    }

    private static String genName(int userId) {
        return String.format(DATABASE_NAME, userId);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, MessagesListItem.class);
        } catch (SQLException e) {
            throw new RuntimeException("Failed create table", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            // An upgrade drops the table and all cached list items, then recreates the table from
            // the current model.
            TableUtils.dropTable(connectionSource, MessagesListItem.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException("Failed update table from " + oldVersion + " to " + newVersion + " versions");
        }
    }

    private RuntimeExceptionDao<MessagesListItem, Integer> getDao() {
        if (dao == null)
            dao = getRuntimeExceptionDao(MessagesListItem.class);
        return dao;
    }

    private void fixOrderIndex(int delta) {
        // Subtracts delta from every row in one statement, so relative order is kept.
        getDao().executeRaw("UPDATE MessagesListItem SET orderIndex = orderIndex - ?", String.valueOf(delta));
    }

    private int loadMinOrderIndex() {
        return loadBoundaryOrderIndex("MIN");
    }

    private int loadMaxOrderIndex() {
        return loadBoundaryOrderIndex("MAX");
    }

    /**
     * method is the SQL aggregate placed in the query, MIN or MAX. A table with no rows gives 0.
     */
    private int loadBoundaryOrderIndex(String method) {
        final String boundaryValue;
        try {
            boundaryValue = getDao().queryBuilder().selectRaw(String.format("%s(orderIndex)", method))
                    .queryRawFirst()[0];
        } catch (SQLException e) {
            throw new RuntimeException("failed load max orderIndex", e);
        }
        return boundaryValue != null ? Integer.valueOf(boundaryValue) : 0;
    }

    public void setData(final List<MessagesListItem> items, final Messages.MessageListCategory category) {
        final RuntimeExceptionDao<MessagesListItem, Integer> dao = this.getDao();
        // The delete and the reinsert run as one batch, replacing the whole category.
        dao.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                DeleteBuilder<MessagesListItem, Integer> db = dao.deleteBuilder();
                db.where().eq("category", category);
                db.delete();
                for (MessagesListItem item : items) {
                    // Indexes follow list order, so the last list item gets the highest index and
                    // comes first in getItems.
                    item.orderIndex = orderIndex++;
                    item.category = category;
                    dao.createOrUpdate(item);
                }
                return null;
            }
        });
    }

    public void pushItem(MessagesListItem item, Messages.MessageListCategory category) {
        // The next index puts this item ahead of everything already stored.
        item.orderIndex = orderIndex++;
        item.category = category;
        getDao().createOrUpdate(item);
    }

    public void updateUnread(MessagesListItem item, int unread) {
        updateUnread(item.userId, unread);
    }

    /**
     * Affects every row with this userId, whatever its category.
     */
    public void updateUnread(int userId, int unread) {
        try {
            UpdateBuilder<MessagesListItem, Integer> u = getDao().updateBuilder();
            u.updateColumnValue("unread", unread);
            u.where().eq("userId", userId);
            u.update();
        } catch (SQLException e) {
            throw new RuntimeException("Failed update unread", e);
        }
    }

    public void updateAllUnread(int unread) {
        try {
            UpdateBuilder<MessagesListItem, Integer> u = getDao().updateBuilder();
            u.updateColumnValue("unread", unread);
            // With no where clause, this sets unread on every row.
            u.update();
        } catch (SQLException e) {
            throw new RuntimeException("Failed update unread", e);
        }
    }

    public void deleteThread(Long threadId) {
        try {
            DeleteBuilder<MessagesListItem, Integer> db = getDao().deleteBuilder();
            db.where().eq("threadId", threadId);
            db.delete();
        } catch (SQLException e) {
            throw new RuntimeException("Failed update thread id", e);
        }
    }

    public List<MessagesListItem> getItems(long limit, Messages.MessageListCategory category) {
        try {
            QueryBuilder<MessagesListItem, Integer> qb = getDao().queryBuilder();
            qb.where().eq("category", category);

            // Highest orderIndex first; limit caps the number of rows.
            return qb.orderBy("orderIndex", false)
                    .limit(limit).query();

        } catch (SQLException e) {
            throw new RuntimeException("Failed load items", e);
        }
    }

    public void updateThreadCategory(int senderId, Messages.MessageListCategory category) {
        try {
            UpdateBuilder<MessagesListItem, Integer> u = getDao().updateBuilder();
            u.updateColumnValue("category", category);
            // Moves every row of this sender, whatever its current category.
            u.where().eq("userId", senderId);
            u.update();
        } catch (SQLException e) {
            throw new RuntimeException("Failed update unread", e);
        }
    }

    public boolean isFriend(int senderId) {
        try {
            QueryBuilder<MessagesListItem, Integer> qb = getDao().queryBuilder();
            qb.where().eq("userId", senderId)
                    .and()
                    .eq("userFriendStatus", User.FriendStatus.YES);
            // True if any row for this sender has friend status YES.
            return qb.query().size() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed load items", e);
        }
    }

    public Long getThreadId(int userId) {
        try {
            QueryBuilder<MessagesListItem, Integer> qb = getDao().queryBuilder();
            qb.where().eq("userId", userId);
            // Uses the first matching row. With no match the answer is null.
            final MessagesListItem messagesListItem = qb.queryForFirst();
            return messagesListItem != null ? messagesListItem.threadId : null;
        } catch (SQLException e) {
            throw new RuntimeException("Failed load items", e);
        }
    }

}
