/*
 * Keeps a per-user SQLite cache of the friend list, reloaded from the server and queried by
 * callers without waiting on the network. getInstance hands out one shared, reference-counted
 * instance per user id. The constructor starts a load, and each load result schedules the next one
 * through the handler: fifteen minutes later on success, one minute later otherwise. While a load
 * is in flight, the loading flag makes the public queries park their work in pendingQueries, which
 * is drained when a response arrives; at other times they answer at once from the table. Each
 * getInstance call must be matched by one close call, and the last close shuts the database and
 * marks the instance closed.
 */
package com.welnotec.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.welnotec.models.FriendModel;
import com.welnotec.rest.API.Members;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

public class FriendsService extends OrmLiteSqliteOpenHelper implements Handler.Callback {
    private static final String TAG = "FriendsService";

    /**
     * Shared instances keyed by user id, so every caller for one user works on the same database,
     * flag and queue.
     */
    private static final SparseArray<FriendsService> instances = new SparseArray<FriendsService>();

    /**
     * True from the start of refresh until one of the load callbacks runs. refresh reads it to
     * avoid sending a second request, and the public queries read it to decide whether to defer
     * their answer.
     */
    private volatile boolean loading;

    /**
     * Formatted with the user id, so user 42 gets its own database named friend_list_42.
     */
    private static final String DATABASE_NAME = "friend_list_%d";
    private static final int DATABASE_VERSION = 4;
    private static final int REFRESH_PERIOD = 15 * 60 * 1000; // after success load item in a quarter of an hour
    /**
     * Delay in milliseconds, one minute, before the next load after an error, no connection or an
     * empty response.
     */
    private static final int REFRESH_NO_INTERNET_TIMEOUT = 60 * 1000;

    private final int userId;
    private RuntimeExceptionDao<FriendModel, Integer> dao;
    /**
     * Set by the last close. It makes the load listener report itself canceled and stops queued
     * queries from answering.
     */
    private boolean closed;
    /**
     * Number of getInstance calls not yet matched by close.
     */
    private int instanceCounter;
    /**
     * Queries that arrived while a load was in flight; replaced by a fresh deque each time it is
     * drained.
     */
    private Deque<Runnable> pendingQueries = new ArrayDeque<Runnable>();

    private static final int HANDLE_REFRESH = 0;
    /**
     * Built without a Looper argument, so it posts to the thread that created the instance, which
     * must have a Looper. HANDLE_REFRESH messages on it call refresh.
     */
    private Handler handler = new Handler(this);

    /**
     * Maximum number of friends requested in one load.
     */
    private static final int LIMIT = 200;

    /**
     * A null response keeps the cached list: the queued queries read it and the load is retried
     * like after an error.
     */
    private SimpleRestListener<FriendModel[]> loadFriends = new SimpleRestListener<FriendModel[]>() {
        @Override
        public void onSuccess(final FriendModel[] response) {
            // Cleared before the queue is drained, so a query made from inside a queued callback
            // answers at once instead of being queued again.
            loading = false;
            if (response != null) {
                // The table is replaced before the queued queries run, so they read the fresh
                // list.
                insertFriends(response);
                runPendingQueries();

                handler.sendEmptyMessageDelayed(HANDLE_REFRESH, REFRESH_PERIOD);
                Log.d(TAG, String.format("refresh completed, loaded %d items", response.length));
            } else {
                runPendingQueries();
                handler.sendEmptyMessageDelayed(HANDLE_REFRESH, REFRESH_NO_INTERNET_TIMEOUT);
            }
        }

        @Override
        public void onError(RestError error) {
            // Errors and a missing connection do not drain pendingQueries, so queued queries keep
            // waiting until a later load gets a response.
            loading = false;
            handler.sendEmptyMessageDelayed(HANDLE_REFRESH, REFRESH_NO_INTERNET_TIMEOUT);
            Crashlytics.logException(error);
            Log.d(TAG, "Failed load friends", error);
        }

        @Override
        public void onNoInternet() {
            loading = false;
            handler.sendEmptyMessageDelayed(HANDLE_REFRESH, REFRESH_NO_INTERNET_TIMEOUT);
        }

        @Override
        public boolean isCanceled() {
            return closed;
        }
    };

    /**
     * Private, so instances come only from getInstance. The first load starts as soon as the
     * helper exists.
     */
    private FriendsService(Context context, int userId) {
        super(context.getApplicationContext(), genName(userId), null, DATABASE_VERSION);
        this.userId = userId;
        refresh();
    }

    /**
     * Returns the existing instance for the user or creates one; either way the counter grows by
     * one, so two calls need two close calls before the database closes.
     */
    public static FriendsService getInstance(Context context, int userId) {
        FriendsService instance = instances.get(userId);
        if (instance == null) {
            instance = new FriendsService(context, userId);
            instances.put(userId, instance);
        }
        instance.instanceCounter += 1;
        return instance;
    }

    @Override
    public void close() {
        // Only the call that brings the count to zero closes anything; earlier calls just
        // decrement it.
        if (--instanceCounter == 0) {
            super.close();
            instances.remove(userId);
            closed = true;
        }
    }

    private static String genName(int for_user) {
        return String.format(DATABASE_NAME, for_user);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FriendModel.class);
        } catch (SQLException e) {
            throw new RuntimeException("Failed create table", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The cache can be reloaded from the server, so an upgrade from any older version drops
        // the table and recreates it empty instead of migrating rows.
        try {
            TableUtils.dropTable(connectionSource, FriendModel.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException("Failed update table from " + oldVersion + " to " + newVersion + " versions");
        }
    }

    private RuntimeExceptionDao<FriendModel, Integer> getDao() {
        // The DAO is created on first use and reused afterwards.
        if (dao == null) {
            dao = getRuntimeExceptionDao(FriendModel.class);
        }

        return dao;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case HANDLE_REFRESH:
                refresh();
                return true;
        }

        return false;
    }

    public void refresh() {
        // A load starts only when none is in flight, so calls from the constructor, the timer and
        // outside callers never overlap.
        if (!loading) {
            Log.d(TAG, "refresh()");
            loading = true;
            Members.getFriendsAll("id,nick,name,country,city_name,thumb,thumb2,jid,age,winked", LIMIT, loadFriends);
        }
    }

    /**
     * Deletes every row, then writes the response in one batch, so friends missing from the
     * response disappear. If an id repeats in the response, it ends up as one row holding the
     * later entry.
     */
    private void insertFriends(final FriendModel[] data) {
        final RuntimeExceptionDao<FriendModel, Integer> dao = getDao();
        try {
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to clean friends table");
        }
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (FriendModel model : data) {
                    dao.createOrUpdate(model);
                }
                return null;
            }
        });
    }

    private void runPendingQueries() {
        // A new deque is swapped in before running, so a query queued during the run waits for the
        // next load instead of joining the iteration.
        Deque<Runnable> pendingQueries = this.pendingQueries;
        this.pendingQueries = new ArrayDeque<Runnable>();
        for (Runnable query : pendingQueries) {
            query.run();
        }
    }

    /**
     * Answers with the cached list sorted by name. During a load, the answer waits in the queue
     * and is dropped if, by the time it runs, the request is canceled or the service is closed.
     */
    public void loadFriendList(final CancellableRestListener<FriendModel[]> request) {
        if (loading) {
            pendingQueries.add(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCanceled() && !closed) {
                        request.onSuccess(getFriends());
                    }
                }
            });
        } else {
            request.onSuccess(getFriends());
        }
    }

    /**
     * Same deferral as loadFriendList, answering whether the given user id is in the cached list.
     */
    public void isFriend(final int userId, final CancellableRestListener<Boolean> request) {
        if (loading) {
            pendingQueries.add(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCanceled() && !closed) {
                        request.onSuccess(isFriend(userId));
                    }
                }
            });
        } else {
            request.onSuccess(isFriend(userId));
        }
    }

    /**
     * Same deferral as loadFriendList, answering whether a cached friend has the given jid.
     */
    public void isFriendByJid(final String jid, final CancellableRestListener<Boolean> request) {
        if (loading) {
            pendingQueries.add(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCanceled() && !closed) {
                        request.onSuccess(isFriendByJid(jid));
                    }
                }
            });
        } else {
            request.onSuccess(isFriendByJid(jid));
        }
    }

    private boolean isFriend(int userId) {
        try {
            QueryBuilder<FriendModel, Integer> builder = getDao().queryBuilder();
            builder.where().eq("id", userId);
            // True only when exactly one row has this id; no match gives false.
            return builder.countOf() == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isFriendByJid(String jid) {
        try {
            QueryBuilder<FriendModel, Integer> builder = getDao().queryBuilder();
            // Equal ignoring ASCII case, as LIKE compared, but with no wildcards in jid.
            builder.where().raw("jid = ? COLLATE NOCASE", new SelectArg(SqlType.STRING, jid));
            // True only when exactly one row matches.
            return builder.countOf() == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private FriendModel[] getFriends() {
        try {
            // Reads every cached friend, ordered by name ascending.
            List<FriendModel> result = getDao().queryBuilder().orderBy("name", true).query();

            return result.toArray(new FriendModel[result.size()]);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public int getUserId() {
        return userId;
    }
}
