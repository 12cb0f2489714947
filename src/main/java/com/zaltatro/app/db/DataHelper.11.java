package com.zaltatro.app.db;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.zaltatro.app.Helper;

/**
 * Outer holder for the database helper; OpenHelper calls its static setPragmaSync while
 * configuring each connection.
 */
public class DataHelper {

    /**
     * Builds and migrates the local SQLite schema. A fresh database is built by onCreate, while an
     * existing one is either upgraded step by step or dropped and rebuilt. Every table uses "_id
     * integer primary key", which in SQLite aliases the rowid and gives Android cursor adapters
     * the _id column they expect.
     */
    public static class OpenHelper extends SQLiteOpenHelper {
        /**
         * The albumphoto index is keyed owner first, (album_owner_id, album_id), so a lookup must
         * constrain album_owner_id for the index to help.
         */
        public final void createAlbumPhotoTable(SQLiteDatabase db) {
            db.execSQL("create table albumphoto(_id integer primary key, album_id integer, album_owner_id integer, photo_id integer, photo_owner_id integer );");
            db.execSQL("create index index_albumphoto_1 on albumphoto(album_owner_id, album_id);");
        }

        public final void createAlbumsIndex(SQLiteDatabase db) {
            db.execSQL("create index index_albums on albums(owner_id)");
        }

        public final void createAttachmentsIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_attachments_1 on attachments(content_type, content_id);");
        }

        public final void createAttachmentsTable(SQLiteDatabase db) {
            db.execSQL("create table attachments(_id integer primary key, content_type integer, content_id integer, type text, photo_id integer, posted_photo_id integer, audio_id integer, video_id integer, video_owner_id integer, video_access_key text, poll_id integer, poll_owner_id integer, note_id integer, link_url text, link_title text, link_desc text, link_img text, graffiti_id integer, graffiti_owner_id integer, graffiti_src text, graffiti_src_big text, geo_type text, geo_lat text, geo_lon text, doc_id integer, page_title text, page_id integer, page_group_id integer, message blob );");
        }

        public final void createAudioAlbumsTable(SQLiteDatabase db) {
            db.execSQL("create table audio_albums(_id integer primary key, album_id integer, owner_id integer, photo text, title text );");
        }

        public final void createAudioCacheTable(SQLiteDatabase db) {
            db.execSQL("create table audio_cache(_id integer primary key, audio_id integer, owner_id integer, status integer, position integer );");
            db.execSQL("create index index_audio_cache on audio_cache(audio_id);");
        }

        public void createAudioInListIndex(SQLiteDatabase db) {
            db.execSQL("create index index_audio_in_list on audio_in_list(list_owner_id)");
        }

        /**
         * The index is created in its own method because the version-170 upgrade step adds it to a
         * table that already exists.
         */
        public final void createAudioInListTable(SQLiteDatabase db) {
            db.execSQL("create table audio_in_list(_id integer primary key,list_id integer,list_owner_id integer,audio_id integer)");
            createAudioInListIndex(db);
        }

        public final void createAudioIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_audio_1 on audio(audio_id);");
        }

        public final void createAudioTable(SQLiteDatabase db) {
            db.execSQL("create table audio(_id integer primary key, audio_id integer, owner_id integer, artist text, title text, duration integer, url text, genre_id integer, thumb1 text, lyrics_id integer );");
        }

        public final void createChatMembersTable(SQLiteDatabase db) {
            db.execSQL("create table chat_members(_id integer primary key, chat_id integer, user_id integer );");
            db.execSQL("create index index_chat_members on chat_members(chat_id);");
        }

        public final void createChatTable(SQLiteDatabase db) {
            // group_id is declared not null with default 0, so inserts that omit it store 0 rather
            // than null. Queries that match on group_id must therefore compare against 0, not test
            // for null.
            db.execSQL("create table chat(_id integer primary key, chat_id integer, account_id integer, group_id integer not null default 0, title text, photo_100 text, unread_count integer );");
        }

        public void createCommentsIndex(SQLiteDatabase db) {
            db.execSQL("create index INDEX_COMMENTS on comments(content_id)");
        }

        public final void createCommentsTable(SQLiteDatabase db) {
            db.execSQL("create table comments(_id integer primary key, comment_id integer, date integer, from_id integer, message text, content_type integer, content_owner_id integer, content_id integer, reply_to_cid integer, reply_to_uid integer, like_count integer );");
            createCommentsIndex(db);
        }

        public final void createDocsTable(SQLiteDatabase db) {
            db.execSQL("create table docs(_id integer primary key, doc_id integer, owner_id integer, title text, size integer, url text, ext text, thumb text, thumb_s text, title_lower text )");
            db.execSQL("create index index_doc_owner on docs(owner_id)");
        }

        public final void createFaveGroupsTable(SQLiteDatabase db) {
            db.execSQL("create table fave_groups(_id integer primary key, account_id integer, group_id integer );");
        }

        public final void createFaveLinksTable(SQLiteDatabase db) {
            db.execSQL("create table fave_links(_id integer primary key, account_id integer, url text, title text, description text, image_src text, link_id text );");
        }

        public final void createFavePostsTable(SQLiteDatabase db) {
            db.execSQL("create table fave_posts(_id integer primary key, account_id integer, post_id integer, owner_id integer );");
        }

        public final void createFaveUsersTable(SQLiteDatabase db) {
            db.execSQL("create table fave_users(_id integer primary key, account_id integer, user_id integer );");
        }

        public void createFriendsIndex(SQLiteDatabase db) {
            db.execSQL("create index index_friends on friends(owner_id)");
        }

        public final void createGraffitiTable(SQLiteDatabase db) {
            db.execSQL("create table graffiti(_id integer primary key, owner_id integer, src text, src_big text );");
        }

        public final void createGroupTable(SQLiteDatabase db) {
            // groups is written in brackets because it is an SQL keyword in newer SQLite. Every
            // statement naming this table or the users.[groups] column needs the same quoting. The
            // same holds for [action] in messages and [like] in wall_like.
            db.execSQL("create table [groups] (_id integer primary key, name text, name_lower text, photo text, photo_medium text, photo_big text, is_closed integer, description text, wiki text, can_see_all_posts integer default 1, fixed_post integer, members_count integer, type integer, start_date integer, status text, photos integer, albums integer, topics integer, videos integer, audios integer, docs integer, posts integer, podcasts integer, can_message integer, market_enabled integer, market_contact_id integer, market_wiki_id integer, market_wiki_title text, cover_400 text, cover_800 text, verified integer );");
        }

        public final void createGroupTopicsTable(SQLiteDatabase db) {
            db.execSQL("create table group_topics(_id integer primary key, group_id integer, title text, created integer, created_by text, updated integer, updated_by text, is_closed integer, is_fixed integer, title_lower text, comments integer );");
            db.execSQL("create index index_group_topic_group_id on group_topics(group_id);");
        }

        /**
         * Unlike most index builders here, this one uses IF NOT EXISTS, so running it twice is
         * harmless. The builders without it throw SQLiteException when the index already exists.
         */
        public void createIndexMessages2(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_messages_2 on messages(chat_id,account_id,group_id,message_id)");
        }

        public void createIndexNewsFriend(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_news_friend on news_friend(news_id)");
        }

        public void createIndexNewsPhoto(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_news_photo on news_photo(news_id)");
        }

        public void createIndexNewsPhotoTag(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_news_phototag on news_phototags(news_id)");
        }

        public void createIndexUserGroup(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_user_group on user_group(user_id)");
        }

        /**
         * This index and index_messages_2 both include group_id, so message lookups must supply
         * group_id, which is 0 by default, to use them.
         */
        public final void createMessagesIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_messages_1 on messages(account_id, group_id, message_id);");
        }

        public final void createMessagesTable(SQLiteDatabase db) {
            // On a fresh install the columns follow this order. On an upgraded database, columns
            // added by ALTER TABLE (attachments, cmid) sit at the end instead. Read columns by
            // name, never by fixed cursor position.
            db.execSQL("create table messages(_id integer primary key, message_id integer, account_id integer, group_id integer not null default 0, date integer, uid integer, title text, body text, read_state integer, chat_id integer, is_out integer, have_attachments integer, important integer, update_time integer, [action] integer, action_mid integer, attachments blob, cmid integer, action_text text );");
        }

        public final void createNewsTable(SQLiteDatabase db) {
            db.execSQL("create table news(_id integer primary key, account_id integer, type text, source_id integer, from_id integer, date integer, post_id integer, copy_owner_id integer, copy_post_id integer, copy_text text, text text, signer_id integer, like_count integer, user_like integer, comment_count integer, comment_can_post integer, is_comments integer not null default 0, comments text, reposts_count integer, views integer, ads_title text, ads_id1 integer, ads_id2 integer, ad_data text, ad_data_impression text, age_restriction text, statistics blob, track_code text, advertiser_info_url text, attachments blob, user_reposted integer, copyright_link text, copyright_name text );");
        }

        public final void createPhotoIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_photo_1 on photos(photo_id);");
        }

        public final void createPhotosTable(SQLiteDatabase db) {
            db.execSQL("create table photos(_id integer primary key, photo_id integer, owner_id integer, album_id integer, src text, phototext text, created integer, src_big text, src_xbig text, src_xxbig text, src_xxxbig text, src_small text, like_count integer, width integer, height integer, lat text, lon text, comments_count integer);");
        }

        public final void createPollTable(SQLiteDatabase db) {
            db.execSQL("create table poll(_id integer primary key, account_id integer, poll_id integer, owner_id integer, answers text, created integer, question text, votes integer, anonymous integer );");
        }

        public final void createUserGroupTable(SQLiteDatabase db) {
            db.execSQL("create table user_group(_id integer primary key, user_id integer, group_id integer, admin_level integer );");
            createIndexUserGroup(db);
        }

        public final void createUsersTable(SQLiteDatabase db) {
            // is_full, first_name and last_name are not null, so an insert without any of them
            // fails with a constraint error.
            db.execSQL("create table users(_id integer primary key, is_full integer not null, first_name text not null, last_name text not null, nickname text, photo text, photo_medium text, photo_medium_rec text, photo_big text, photo_200 text, photo_400_orig text, domain text, sex integer, birthdate text, city integer, country integer, rate integer, mobile_phone text, home_phone text, university integer, university_name text, faculty integer, faculty_name text, first_name_lower text, last_name_lower text, nickname_lower text, online integer, online_mobile integer, graduation integer, status text, relation integer, last_seen integer, albums integer, photos integer, videos integer, audios integer, notes integer, friends integer, user_photos integer, user_videos integer, [groups] integer, followers integer, online_friends integer, mutual_friends integer, gifts integer, posts integer, crop_photo_rect_x1 real, crop_photo_rect_x2 real, crop_photo_rect_y1 real, crop_photo_rect_y2 real, cover_400 text, cover_960 text, verified integer );");
        }

        public final void createVideoCacheTable(SQLiteDatabase db) {
            db.execSQL("create table video_cache(_id integer primary key, video_id integer, owner_id integer, access_key text, status integer );");
            db.execSQL("create index index_video_cache on video_cache(video_id,owner_id);");
        }

        public final void createVideoInAlbumTable(SQLiteDatabase db) {
            db.execSQL("create table video_in_album(_id integer primary key, album_id integer, album_owner_id integer, video_id integer, video_owner_id integer );");
            db.execSQL("create index index_video_in_album on video_in_album(album_id,album_owner_id);");
        }

        public final void createVideoIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_video_1 on video(video_id, owner_id);");
        }

        public final void createVideoTable(SQLiteDatabase db) {
            db.execSQL("create table video(_id integer primary key, video_id integer, owner_id integer, title text, description text, duration integer, link text, image text, image_big text, date integer, player_url text, video_url text, views integer, likes_count integer, platform text);");
        }

        public final void createWallIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_wall_1 on wall(to_id)");
        }

        public final void createWallIndex2(SQLiteDatabase db) {
            db.execSQL("create index index_wall_2 on wall(to_id,post_id)");
        }

        public final void createWallLikeTable(SQLiteDatabase db) {
            // All columns except reposted are not null. Its index comes from createWallLikeIndex,
            // which the version-171 step also calls on its own.
            db.execSQL("create table wall_like(_id integer primary key, wall_owner_id integer not null, post_id integer not null, account_id integer not null, [like] integer not null, reposted integer, type integer not null );");
            createWallLikeIndex(db);
        }

        public final void createWallTable(SQLiteDatabase db) {
            db.execSQL("create table wall(_id integer primary key, post_id integer, to_id integer, from_id integer, date integer, text text, comments_count integer, likes_count integer, signer_id integer, copy_owner_id integer, copy_post_id integer, copy_text text, reposts_count integer, post_type integer, views integer, is_pinned integer, copyright_link text, attachments blob, copyright_name text, created_by integer );");
            createWallIndex1(db);
            createWallIndex2(db);
        }

        /**
         * onConfigure runs on every open, before onCreate or onUpgrade, so whatever setPragmaSync
         * sets also applies to the schema work below. It runs before the superclass hook.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {
            DataHelper.setPragmaSync(db);
            super.onConfigure(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createUsersTable(db);
            createNewsTable(db);
            db.execSQL("create table friends(_id integer primary key, owner_id integer, friend_id integer);");
            createFriendsIndex(db);
            createPhotosTable(db);
            createPhotoIndex1(db);
            db.execSQL("create table news_photo(_id integer primary key, news_id integer, photo_id integer,photo_owner_id integer);");
            createIndexNewsPhoto(db);
            db.execSQL("create table news_phototags(_id integer primary key, news_id integer, photo_id integer,photo_owner_id integer);");
            createIndexNewsPhotoTag(db);
            db.execSQL("create table news_friend(_id integer primary key, news_id integer, user_id integer);");
            createIndexNewsFriend(db);
            db.execSQL("create table news_note(_id integer primary key, news_id integer, note_id integer);");
            createMessagesTable(db);
            createCommentsTable(db);
            db.execSQL("create table albums(_id integer primary key, album_id integer, thumb_id integer, owner_id integer, title text, description text, created integer, updated integer, size integer, privacy_str text, privacy_comments text, thumb_src text);");
            createAlbumsIndex(db);
            db.execSQL("create table notes(_id integer primary key, comments integer, comments_read integer, title text, text text, date integer, from_id integer );");
            db.execSQL("create table cities(_id integer primary key, name text );");
            db.execSQL("create table countries(_id integer primary key, name text );");
            createAudioTable(db);
            createWallTable(db);
            createGraffitiTable(db);
            createGroupTable(db);
            createUserGroupTable(db);
            createVideoTable(db);
            createWallLikeTable(db);
            createChatMembersTable(db);
            createChatTable(db);
            createAttachmentsTable(db);
            createPollTable(db);
            createGroupTopicsTable(db);
            // These indexes depend on the attachments, audio, video and messages tables created
            // above, so they must stay after them.
            createAttachmentsIndex1(db);
            createAudioIndex1(db);
            createVideoIndex1(db);
            createMessagesIndex1(db);
            createIndexMessages2(db);
            createFaveUsersTable(db);
            createFaveLinksTable(db);
            createFavePostsTable(db);
            createDocsTable(db);
            createAlbumPhotoTable(db);
            createAudioCacheTable(db);
            createVideoInAlbumTable(db);
            createVideoCacheTable(db);
            createAudioAlbumsTable(db);
            createAudioInListTable(db);
            createAdEventsTable(db);
            createFaveGroupsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Kate.DataHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
            // No stepwise path exists below 154, so every cached table is dropped and recreated
            // empty.
            if (oldVersion < 154) {
                recreateAll(db);
                return;
            }
            // update(db, v) moves the schema from v to v+1. For example, going from 170 to 184
            // calls update with 170 through 183, fourteen steps in total.
            while (oldVersion < newVersion) {
                try {
                    update(db, oldVersion);
                    oldVersion++;
                } catch (SQLiteException e) {
                    recreateAll(db);
                    Helper.reportError(e);
                    e.printStackTrace();
                    // The return is required. recreateAll has already built the current schema, so
                    // running the remaining steps would try to add columns and indexes that now
                    // exist.
                    return;
                }
            }
        }

        /**
         * Drops every table onCreate creates, then calls onCreate. Dropping a table in SQLite also
         * drops its indexes, which frees the index names for the unconditional create statements.
         * A table left off this list makes onCreate throw.
         */
        public final void recreateAll(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS news");
            db.execSQL("DROP TABLE IF EXISTS friends");
            db.execSQL("DROP TABLE IF EXISTS photos");
            db.execSQL("DROP TABLE IF EXISTS news_photo");
            db.execSQL("DROP TABLE IF EXISTS news_phototags");
            db.execSQL("DROP TABLE IF EXISTS news_friend");
            db.execSQL("DROP TABLE IF EXISTS news_note");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS comments");
            db.execSQL("DROP TABLE IF EXISTS albums");
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS cities");
            db.execSQL("DROP TABLE IF EXISTS countries");
            db.execSQL("DROP TABLE IF EXISTS audio");
            db.execSQL("DROP TABLE IF EXISTS wall");
            db.execSQL("DROP TABLE IF EXISTS graffiti");
            db.execSQL("DROP TABLE IF EXISTS [groups]");
            db.execSQL("DROP TABLE IF EXISTS user_group");
            db.execSQL("DROP TABLE IF EXISTS video");
            db.execSQL("DROP TABLE IF EXISTS wall_like");
            db.execSQL("DROP TABLE IF EXISTS attachments");
            db.execSQL("DROP TABLE IF EXISTS poll");
            db.execSQL("DROP TABLE IF EXISTS chat");
            db.execSQL("DROP TABLE IF EXISTS group_topics");
            db.execSQL("DROP TABLE IF EXISTS chat_members");
            db.execSQL("DROP TABLE IF EXISTS fave_users");
            db.execSQL("DROP TABLE IF EXISTS fave_links");
            db.execSQL("DROP TABLE IF EXISTS fave_posts");
            db.execSQL("DROP TABLE IF EXISTS docs");
            db.execSQL("DROP TABLE IF EXISTS albumphoto");
            db.execSQL("DROP TABLE IF EXISTS audio_cache");
            db.execSQL("DROP TABLE IF EXISTS video_in_album");
            db.execSQL("DROP TABLE IF EXISTS video_cache");
            db.execSQL("DROP TABLE IF EXISTS audio_albums");
            db.execSQL("DROP TABLE IF EXISTS audio_in_list");
            db.execSQL("DROP TABLE IF EXISTS ad_events");
            db.execSQL("DROP TABLE IF EXISTS fave_groups");
            onCreate(db);
        }

        /**
         * Passes the flag directly to SQLiteOpenHelper.setWriteAheadLoggingEnabled. No reflection
         * is involved.
         */
        public void setWriteAheadLoggingEnabledWithReflection(boolean flag) {
            setWriteAheadLoggingEnabled(flag);
        }

        /**
         * Each branch is keyed by the version being upgraded from, and applies only that step's
         * change. Upgrading from 172 or 173, or from 184 and above, matches no branch and leaves
         * the schema as it is. ALTER TABLE ADD appends columns at the end of a table. The index
         * builders called here without IF NOT EXISTS throw if the index is already present, which
         * sends onUpgrade into recreateAll.
         */
        public final void update(SQLiteDatabase db, int version) {
            if (version == 154) {
                db.execSQL("ALTER TABLE news ADD ads_title text");
                db.execSQL("ALTER TABLE news ADD ads_id1 integer");
                db.execSQL("ALTER TABLE news ADD ads_id2 integer");
                db.execSQL("ALTER TABLE news ADD ad_data text");
                db.execSQL("ALTER TABLE news ADD ad_data_impression text");
                db.execSQL("ALTER TABLE news ADD age_restriction text");
                db.execSQL("ALTER TABLE news ADD statistics blob");
                db.execSQL("ALTER TABLE news ADD track_code text");
            }
            if (version == 155) {
                // This step creates the ad_events table, which onCreate and recreateAll also
                // handle.
                createAdEventsTable(db);
            }
            if (version == 156) {
                db.execSQL("ALTER TABLE news ADD attachments blob");
            }
            if (version == 157) {
                db.execSQL("ALTER TABLE photos ADD lat text");
                db.execSQL("ALTER TABLE photos ADD lon text");
            }
            if (version == 158) {
                createFaveGroupsTable(db);
            }
            if (version == 159) {
                db.execSQL("ALTER TABLE [groups] ADD podcasts integer");
            }
            if (version == 160) {
                db.execSQL("ALTER TABLE albums ADD privacy_comments text");
            }
            if (version == 161) {
                db.execSQL("ALTER TABLE news ADD copyright_link text");
                db.execSQL("ALTER TABLE news ADD copyright_name text");
                db.execSQL("ALTER TABLE wall ADD copyright_link text");
                db.execSQL("ALTER TABLE wall ADD copyright_name text");
            }
            if (version == 162) {
                db.execSQL("ALTER TABLE video ADD platform text");
            }
            if (version == 163) {
                createWallIndex1(db);
            }
            if (version == 164) {
                db.execSQL("ALTER TABLE wall ADD attachments blob");
            }
            if (version == 165) {
                db.execSQL("ALTER TABLE audio_albums ADD photo text");
            }
            if (version == 166) {
                db.execSQL("ALTER TABLE messages ADD attachments blob");
            }
            if (version == 167) {
                db.execSQL("ALTER TABLE wall ADD created_by integer");
            }
            if (version == 168) {
                createCommentsIndex(db);
            }
            if (version == 169) {
                createFriendsIndex(db);
            }
            if (version == 170) {
                createAudioInListIndex(db);
            }
            if (version == 171) {
                createWallLikeIndex(db);
            }
            // createIndexMessages2 uses IF NOT EXISTS, so this step tolerates index_messages_2
            // already being present. createIndexNewsPhoto does the same for index_news_photo.
            if (version == 174) {
                createIndexNewsPhoto(db);
                createIndexMessages2(db);
            }
            if (version == 175) {
                createIndexNewsPhotoTag(db);
                createIndexNewsFriend(db);
            }
            if (version == 176) {
                createIndexUserGroup(db);
            }
            if (version == 177) {
                createWallIndex2(db);
            }
            if (version == 178) {
                db.execSQL("ALTER TABLE video_cache ADD access_key text");
            }
            if (version == 179) {
                db.execSQL("ALTER TABLE users ADD cover_400 text");
                db.execSQL("ALTER TABLE users ADD cover_960 text");
            }
            if (version == 180) {
                db.execSQL("ALTER TABLE news ADD advertiser_info_url text");
            }
            if (version == 181) {
                db.execSQL("ALTER TABLE messages ADD cmid integer");
            }
            if (version == 182) {
                createAlbumsIndex(db);
            }
            if (version == 183) {
                db.execSQL("ALTER TABLE audio ADD thumb1 text");
            }
        }
    }
}
