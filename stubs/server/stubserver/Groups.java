// Stand-in of the social network's server: the groups.* methods.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Communities are rows of table "groups" (see server-design.md). A manager's role is kept in the
 * row's "roles" object {"<user id>": "moderator"|"editor"|"administrator"}; every manager is also in
 * "admins", so Store.isAdmin sees them, and the creator is "owner_id". "members" keeps the join
 * order (the time sorts of getMembers), "unsure" the event members who answered "maybe", "banned"
 * the black list entries {user_id (negative for a community), admin_id, date, end_date, reason,
 * comment, comment_visible}; an entry whose end_date has passed no longer counts.
 */
final class Groups {
    private Groups() {
    }

    static void register(Registry r) {
        r.add("groups.get", Groups::get);
        r.add("groups.getById", Groups::getById);
        r.add("groups.getMembers", Groups::getMembers);
        r.add("groups.join", Groups::join);
        r.add("groups.leave", Groups::leave);
        r.add("groups.getInvites", Groups::getInvites);
        r.add("groups.invite", Groups::invite);
        r.add("groups.create", Groups::create);
        r.add("groups.edit", Groups::edit);
        r.add("groups.getSettings", Groups::getSettings);
        r.add("groups.getBanned", Groups::getBanned);
        r.add("groups.ban", Groups::ban);
        r.add("groups.unban", Groups::unban);
        r.add("groups.editManager", Groups::editManager);
        r.add("groups.getRequests", Groups::getRequests);
        r.add("groups.approveRequest", Groups::approveRequest);
        r.add("groups.removeUser", Groups::removeUser);
        r.add("groups.addLink", Groups::addLink);
        r.add("groups.editLink", Groups::editLink);
        r.add("groups.deleteLink", Groups::deleteLink);
        r.add("groups.search", Groups::search);
        // GroupTokenLoader asks for a community token of a group the account manages
        r.add("groups.getToken", Groups::getToken);
    }

    // ------------------------------------------------------------------ helpers of the community domains

    /** The community a parameter names: its id (either sign) or its screen name; else error 100. */
    static JSONObject group(Request r, String param) throws ApiError {
        JSONObject g = find(r, r.need(param));
        if (g == null)
            throw ApiError.param(param);
        return g;
    }

    private static JSONObject find(Request r, String v) {
        if (v.matches("-?\\d+"))
            return r.store.group(Math.abs(Long.parseLong(v)));
        JSONObject o = r.store.byScreenName(v);
        return o != null && r.store.group(o.optLong("id")) == o ? o : null;
    }

    /** Whether the token's owner manages the community: one of its managers, or its own token. */
    static boolean manages(Request r, JSONObject g) {
        long a = r.actorId(), gid = g.optLong("id");
        return a == -gid || (a > 0 && r.store.isAdmin(gid, a));
    }

    static void needManager(Request r, JSONObject g) throws ApiError {
        if (!manages(r, g))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you are not a manager of this community");
    }

    /** Open communities show their content to everyone, closed and private ones to members and managers. */
    static boolean canSee(Request r, JSONObject g) {
        return g.optInt("is_closed") == 0 || manages(r, g) || (r.actorId() > 0 && r.store.isMember(g.optLong("id"), r.actorId()));
    }

    static void needSee(Request r, JSONObject g) throws ApiError {
        if (!canSee(r, g))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: this content is available only for community members");
    }

    /** The black list entry of an owner that is in force, or null. */
    static JSONObject banOf(Store s, JSONObject g, long ownerId) {
        JSONArray bans = g.optJSONArray("banned");
        for (int i = 0; bans != null && i < bans.length(); i++) {
            JSONObject b = bans.optJSONObject(i);
            if (b != null && b.optLong("user_id") == ownerId && (b.optLong("end_date") == 0 || b.optLong("end_date") > s.now()))
                return b;
        }
        return null;
    }

    /** creator, administrator, editor, moderator, or null for a plain member. */
    static String role(JSONObject g, long uid) {
        if (g.optLong("owner_id") == uid)
            return "creator";
        JSONObject roles = g.optJSONObject("roles");
        if (roles != null && roles.has(Long.toString(uid)))
            return roles.optString(Long.toString(uid));
        return Store.contains(g.optJSONArray("admins"), uid) ? "administrator" : null;
    }

    /** The member lists a user leaves when they leave, are removed or banned. */
    private static void dropMember(JSONObject g, long uid) {
        Store.removeFrom(g, "members", uid);
        Store.removeFrom(g, "unsure", uid);
        Store.removeFrom(g, "requests", uid);
        dropInvite(g, uid);
    }

    private static void dropInvite(JSONObject g, long uid) {
        Store.removeFrom(g, "invited", uid);
        JSONObject by = g.optJSONObject("invited_by");
        if (by != null)
            by.remove(Long.toString(uid));
    }

    private static JSONObject user(Request r, String param) throws ApiError {
        JSONObject u = r.store.user(r.lng(param));
        if (u == null)
            throw new ApiError(ApiError.INVALID_USER, "Invalid user id");
        return u;
    }

    // ------------------------------------------------------------------ lists

    /**
     * The communities of a user; filter narrows to those they manage (admin, editor, moder,
     * advertiser) and/or to a kind (groups, publics, events).
     */
    private static Object get(Request r) throws ApiError {
        long uid = r.has("user_id") ? r.lng("user_id") : r.userId();
        if (r.store.user(uid) == null)
            throw new ApiError(ApiError.INVALID_USER, "Invalid user id");
        Set<String> filter = new HashSet<>(r.strs("filter"));
        List<JSONObject> found = new ArrayList<>();
        boolean managerFilter = filter.contains("admin") || filter.contains("editor") || filter.contains("moder")
                || filter.contains("advertiser");
        boolean kindFilter = filter.contains("groups") || filter.contains("publics") || filter.contains("events");
        for (JSONObject g : r.store.table("groups")) {
            String role = role(g, uid);
            boolean keep;
            if (filter.contains("admin") || filter.contains("advertiser"))
                keep = "creator".equals(role) || "administrator".equals(role);
            else if (filter.contains("editor"))
                keep = role != null && !role.equals("moderator");
            else if (managerFilter)
                keep = role != null;
            else
                keep = Store.contains(g.optJSONArray("members"), uid);
            if (!keep)
                continue;
            String type = g.optString("type", "group");
            if (kindFilter && !(filter.contains("groups") && type.equals("group") || filter.contains("publics") && type.equals("page")
                    || filter.contains("events") && type.equals("event")))
                continue;
            found.add(g);
        }
        List<JSONObject> page = r.page(found, 1000);
        JSONArray items = new JSONArray();
        for (JSONObject g : page)
            items.put(r.bool("extended") ? Json.group(r, g, r.fields()) : (Object) g.optLong("id"));
        return Json.list(found.size(), items);
    }

    /** Communities by ids and screen names, in the order asked; unknown ones are left out. */
    private static Object getById(Request r) throws ApiError {
        List<String> names = r.strs("group_ids");
        if (r.has("group_id"))
            names.add(0, r.need("group_id"));
        JSONArray out = new JSONArray();
        Set<Long> seen = new HashSet<>();
        for (String n : names) {
            JSONObject g = find(r, n);
            if (g != null && seen.add(g.optLong("id")))
                out.put(Json.group(r, g, r.fields()));
        }
        if (out.length() == 0)
            throw ApiError.param("group_ids");
        return out;
    }

    /**
     * Members as ids, or user objects when fields are asked; filter friends / unsure / managers
     * (managers carry their role); sort id_asc (default), id_desc, time_asc, time_desc.
     */
    private static Object getMembers(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needSee(r, g);
        List<Long> ids = Store.ids(g.optJSONArray("members"));
        String filter = r.strOr("filter", "");
        if (filter.equals("friends")) {
            long me = r.userId();
            ids.removeIf(id -> !r.store.areFriends(me, id));
        } else if (filter.equals("unsure")) {
            ids.retainAll(Store.ids(g.optJSONArray("unsure")));
        } else if (filter.equals("managers")) {
            needManager(r, g);
            Set<Long> m = new LinkedHashSet<>();
            m.add(g.optLong("owner_id"));
            m.addAll(Store.ids(g.optJSONArray("admins")));
            m.removeIf(id -> r.store.user(id) == null);
            ids = new ArrayList<>(m);
        } else if (!filter.isEmpty()) {
            ids = new ArrayList<>();
        }
        switch (r.strOr("sort", "id_asc")) {
            case "id_desc":
                ids.sort(Collections.reverseOrder());
                break;
            case "time_asc":
                break;
            case "time_desc":
                Collections.reverse(ids);
                break;
            default:
                Collections.sort(ids);
        }
        List<Long> page = r.page(ids, 1000);
        JSONArray items = new JSONArray();
        for (long id : page) {
            if (filter.equals("managers")) {
                JSONObject u = r.has("fields") ? Json.user(r, r.store.user(id), r.fields()) : Json.o("id", id);
                Json.put(u, "role", role(g, id));
                items.put(u);
            } else if (r.has("fields")) {
                JSONObject row = r.store.user(id);
                if (row != null)
                    items.put(Json.user(r, row, r.fields()));
            } else {
                items.put(id);
            }
        }
        return Json.list(ids.size(), items);
    }

    /** Pending invitations of the account, newest community first, each with who invited. */
    private static Object getInvites(Request r) throws ApiError {
        long me = r.userId();
        List<JSONObject> found = r.store.where("groups", g -> Store.contains(g.optJSONArray("invited"), me)
                && !Store.contains(g.optJSONArray("members"), me));
        Collections.reverse(found);
        JSONArray items = new JSONArray();
        Set<Long> inviters = new LinkedHashSet<>();
        for (JSONObject g : r.page(found, 20)) {
            JSONObject o = Json.group(r, g, r.fields());
            items.put(o);
            if (o.optLong("invited_by") != 0)
                inviters.add(o.optLong("invited_by"));
        }
        JSONObject resp = Json.list(found.size(), items);
        if (r.bool("extended"))
            Json.owners(r, inviters, Content.ownerFields(r), resp);
        return resp;
    }

    /** Communities whose name, screen name or description has every word of q; biggest first. */
    private static Object search(Request r) throws ApiError {
        String q = r.need("q");
        String type = r.str("type");
        long me = r.actorId();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject g : r.store.table("groups")) {
            if (g.has("deactivated") || (type != null && !type.equals(g.optString("type", "group"))))
                continue;
            // private communities are found by their members only
            if (g.optInt("is_closed") == 2 && !Store.contains(g.optJSONArray("members"), me))
                continue;
            if (Content.matches(q, g.optString("name"), g.optString("screen_name"), g.optString("description")))
                found.add(g);
        }
        found.sort((a, b) -> {
            int c = Integer.compare(size(b, "members"), size(a, "members"));
            return c != 0 ? c : Long.compare(a.optLong("id"), b.optLong("id"));
        });
        JSONArray items = new JSONArray();
        for (JSONObject g : r.page(found, 20))
            items.put(Json.group(r, g, r.fields()));
        return Json.list(found.size(), items);
    }

    private static int size(JSONObject row, String field) {
        JSONArray a = row.optJSONArray(field);
        return a == null ? 0 : a.length();
    }

    // ------------------------------------------------------------------ joining and leaving

    /**
     * Joins an open community, or one the account was invited to; for a closed one it files a
     * request, a private one needs an invitation. not_sure=1 answers an event with "maybe".
     */
    private static Object join(Request r) throws ApiError {
        long me = r.userId();
        JSONObject g = group(r, "group_id");
        if (g.has("deactivated"))
            throw ApiError.denied("the community is deleted");
        if (banOf(r.store, g, me) != null)
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you are in the community's black list");
        boolean event = "event".equals(g.optString("type"));
        if (!Store.contains(g.optJSONArray("members"), me)) {
            boolean invited = Store.contains(g.optJSONArray("invited"), me) || manages(r, g);
            int closed = g.optInt("is_closed");
            if (closed == 2 && !invited)
                throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: this is a private community, you need an invitation");
            if (closed == 1 && !invited) {
                Store.addTo(g, "requests", me);
                return 1;
            }
            Store.addTo(g, "members", me);
            Store.removeFrom(g, "requests", me);
            dropInvite(g, me);
        }
        if (event && r.bool("not_sure"))
            Store.addTo(g, "unsure", me);
        else
            Store.removeFrom(g, "unsure", me);
        return 1;
    }

    /** Leaves a community, withdraws a join request or declines an invitation. */
    private static Object leave(Request r) throws ApiError {
        long me = r.userId();
        JSONObject g = group(r, "group_id");
        dropMember(g, me);
        return 1;
    }

    /** A member invites a friend; the invitation waits in the friend's groups.getInvites. */
    private static Object invite(Request r) throws ApiError {
        long me = r.userId();
        JSONObject g = group(r, "group_id");
        long uid = user(r, "user_id").optLong("id");
        long gid = g.optLong("id");
        if (!r.store.isMember(gid, me) && !manages(r, g))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: only members can invite");
        if (!r.store.areFriends(me, uid))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you can invite only your friends");
        if (r.store.isMember(gid, uid))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: the user is already a member");
        if (banOf(r.store, g, uid) != null)
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: the user is in the community's black list");
        Store.addTo(g, "invited", uid);
        JSONObject by = g.optJSONObject("invited_by");
        if (by == null)
            Json.put(g, "invited_by", by = new JSONObject());
        Json.put(by, Long.toString(uid), me);
        return 1;
    }

    // ------------------------------------------------------------------ creating and settings

    /** A new community with the account as its creator and only member. */
    private static Object create(Request r) throws ApiError {
        long me = r.userId();
        String title = r.need("title");
        String type = r.strOr("type", "group");
        String prefix;
        switch (type) {
            case "group": prefix = "club"; break;
            case "event": prefix = "event"; break;
            case "public": prefix = "public"; type = "page"; break;
            default: throw ApiError.param("type");
        }
        JSONObject g = Json.o("name", title, "type", type, "is_closed", 0, "description", r.strOr("description", ""),
                "status", "", "site", "", "owner_id", me, "admins", new JSONArray().put(me), "members", new JSONArray().put(me),
                "requests", new JSONArray(), "invited", new JSONArray(), "links", new JSONArray(), "contacts", new JSONArray(),
                "banned", new JSONArray(), "verified", 0, "created", r.store.now(), "subtype", r.has("subtype") ? r.intOr("subtype", 0) : null,
                "public_category", r.str("public_category"));
        r.store.insert("groups", g);
        Json.put(g, "screen_name", prefix + g.optLong("id"));
        return Json.group(r, g, r.fields());
    }

    private static final String[] SECTIONS = { "wall", "photos", "video", "audio", "docs", "topics", "wiki", "links",
            "events", "places", "contacts" };

    /** Sections a new community has on; the others start off. */
    private static final Set<String> ON_BY_DEFAULT = new HashSet<>(java.util.Arrays.asList(
            "wall", "photos", "video", "audio", "docs", "topics", "links", "contacts"));

    /** Changes what a manager sent; what isn't sent stays. */
    private static Object edit(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        if (r.has("title"))
            Json.put(g, "name", r.need("title"));
        if (r.params.containsKey("description"))
            Json.put(g, "description", r.strOr("description", ""));
        if (r.has("screen_name")) {
            String name = r.need("screen_name");
            if (!name.matches("[A-Za-z0-9_.]{2,32}") || name.matches("(id|club|public|event)\\d+") && !name.equals(g.optString("screen_name")))
                throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: screen_name is invalid");
            JSONObject other = r.store.byScreenName(name);
            if (other != null && other != g)
                throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: the address is taken");
            Json.put(g, "screen_name", name);
        }
        if (r.params.containsKey("website"))
            Json.put(g, "site", r.strOr("website", ""));
        if (r.has("access")) {
            int access = r.intOr("access", 0);
            if (access < 0 || access > 2)
                throw ApiError.param("access");
            Json.put(g, "is_closed", access);
        }
        for (String f : new String[] { "subject", "public_category", "public_subcategory", "public_date" })
            if (r.has(f))
                Json.put(g, f, r.need(f));
        for (String f : SECTIONS)
            if (r.has(f))
                Json.put(g, f, r.intOr(f, 0));
        return 1;
    }

    /**
     * The settings form: the lists of subjects and public page categories come from the seed's
     * settings ("group_subjects", "public_categories").
     */
    private static Object getSettings(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        JSONObject s = Json.o("title", g.optString("name"), "description", g.optString("description", ""),
                "address", g.optString("screen_name", "club" + g.optLong("id")), "website", g.optString("site", ""));
        for (String f : SECTIONS)
            Json.put(s, f, g.optInt(f, ON_BY_DEFAULT.contains(f) ? 1 : 0));
        JSONObject settings = r.store.settings();
        if ("page".equals(g.optString("type"))) {
            Json.put(s, "public_category", g.optString("public_category", "0"));
            Json.put(s, "public_subcategory", g.optString("public_subcategory", "0"));
            Json.put(s, "public_category_list", settings.optJSONArray("public_categories") == null ? new JSONArray()
                    : settings.optJSONArray("public_categories"));
            Json.put(s, "public_date", g.optString("public_date", "0"));
        } else {
            Json.put(s, "access", g.optInt("is_closed"));
            Json.put(s, "subject", g.optString("subject", "0"));
            Json.put(s, "subject_list", settings.optJSONArray("group_subjects") == null ? new JSONArray()
                    : settings.optJSONArray("group_subjects"));
        }
        return s;
    }

    // ------------------------------------------------------------------ black list

    /** The entries in force, newest first; owner_id asks about one user or community only. */
    private static Object getBanned(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        Long only = r.longOrNull("owner_id");
        List<JSONObject> bans = new ArrayList<>();
        JSONArray all = g.optJSONArray("banned");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject b = all.optJSONObject(i);
            if (b != null && banOf(r.store, g, b.optLong("user_id")) == b && (only == null || b.optLong("user_id") == only))
                bans.add(b);
        }
        Collections.reverse(bans);
        JSONArray items = new JSONArray();
        Set<String> fields = r.fields();
        for (JSONObject b : r.page(bans, 20)) {
            long id = b.optLong("user_id");
            JSONObject info = Json.o("admin_id", b.optLong("admin_id"), "date", b.optLong("date"), "reason", b.optInt("reason"),
                    "comment", b.optString("comment", ""), "comment_visible", b.optInt("comment_visible"), "end_date", b.optLong("end_date"));
            JSONObject owner = r.store.owner(id);
            if (owner == null)
                continue;
            if (id < 0)
                items.put(Json.o("type", "group", "group", Json.group(r, owner, fields), "ban_info", info));
            else
                items.put(Json.o("type", "profile", "profile", Json.user(r, owner, fields), "ban_info", info));
        }
        return Json.list(bans.size(), items);
    }

    /** Bans a user (or a community, negative id) until end_date (0: for ever); they stop being a member. */
    private static Object ban(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        long id = r.has("owner_id") ? r.lng("owner_id") : r.lng("user_id");
        if (r.store.owner(id) == null)
            throw ApiError.param("owner_id");
        if (id == r.actorId() || (id > 0 && role(g, id) != null))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: a manager cannot be banned");
        long end = r.longOr("end_date", 0);
        if (end != 0 && end <= r.store.now())
            throw ApiError.param("end_date");
        removeBan(g, id);
        JSONArray bans = g.optJSONArray("banned");
        if (bans == null)
            Json.put(g, "banned", bans = new JSONArray());
        bans.put(Json.o("user_id", id, "admin_id", Math.max(0, r.actorId()), "date", r.store.now(), "end_date", end,
                "reason", r.intOr("reason", 0), "comment", r.strOr("comment", ""), "comment_visible", r.bool("comment_visible") ? 1 : 0));
        if (id > 0)
            dropMember(g, id);
        return 1;
    }

    private static boolean removeBan(JSONObject g, long id) {
        JSONArray bans = g.optJSONArray("banned");
        boolean found = false;
        for (int i = bans == null ? -1 : bans.length() - 1; i >= 0; i--)
            if (bans.optJSONObject(i) != null && bans.optJSONObject(i).optLong("user_id") == id) {
                bans.remove(i);
                found = true;
            }
        return found;
    }

    private static Object unban(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        long id = r.has("owner_id") ? r.lng("owner_id") : r.lng("user_id");
        if (!removeBan(g, id))
            throw ApiError.param("owner_id");
        return 1;
    }

    // ------------------------------------------------------------------ managers, requests, members

    private static final Set<String> ROLES = new HashSet<>(java.util.Arrays.asList("moderator", "editor", "administrator"));

    /**
     * Gives a member a role, or takes it away when role is absent; is_contact puts them into (1)
     * or out of (0) the community's contacts with the position, phone and email given.
     */
    private static Object editManager(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        long uid = user(r, "user_id").optLong("id");
        String mine = r.actorId() > 0 ? role(g, r.actorId()) : "creator";
        if (!manages(r, g) || !("creator".equals(mine) || "administrator".equals(mine)))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: only administrators appoint managers");
        if (g.optLong("owner_id") == uid)
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: the creator's role cannot be changed");
        String role = r.str("role");
        JSONObject roles = g.optJSONObject("roles");
        if (roles == null)
            Json.put(g, "roles", roles = new JSONObject());
        if (role != null) {
            if (!ROLES.contains(role))
                throw ApiError.param("role");
            if (!r.store.isMember(g.optLong("id"), uid))
                throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: only a member can be a manager");
            Store.addTo(g, "admins", uid);
            Json.put(roles, Long.toString(uid), role);
        } else {
            Store.removeFrom(g, "admins", uid);
            roles.remove(Long.toString(uid));
        }
        if (r.has("is_contact")) {
            JSONArray contacts = g.optJSONArray("contacts");
            if (contacts == null)
                Json.put(g, "contacts", contacts = new JSONArray());
            for (int i = contacts.length() - 1; i >= 0; i--)
                if (contacts.optJSONObject(i) != null && contacts.optJSONObject(i).optLong("user_id") == uid)
                    contacts.remove(i);
            if (r.bool("is_contact"))
                contacts.put(Json.o("user_id", uid, "desc", r.strOr("contact_position", ""), "phone", r.strOr("contact_phone", ""),
                        "email", r.strOr("contact_email", "")));
        }
        return 1;
    }

    /** Users waiting to be let into a closed community, oldest request first. */
    private static Object getRequests(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        return Users.userList(r, Store.ids(g.optJSONArray("requests")), 20);
    }

    private static Object approveRequest(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        long uid = user(r, "user_id").optLong("id");
        if (!Store.removeFrom(g, "requests", uid))
            throw ApiError.param("user_id");
        Store.addTo(g, "members", uid);
        dropInvite(g, uid);
        return 1;
    }

    /** A manager removes a member (or turns down a request); managers lose their role with it. */
    private static Object removeUser(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        long uid = user(r, "user_id").optLong("id");
        if (g.optLong("owner_id") == uid)
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: the creator cannot be removed");
        dropMember(g, uid);
        Store.removeFrom(g, "admins", uid);
        JSONObject roles = g.optJSONObject("roles");
        if (roles != null)
            roles.remove(Long.toString(uid));
        return 1;
    }

    // ------------------------------------------------------------------ links

    /**
     * A link on the community page. A link to a user or community of this server shows its name
     * and avatar; an outside one its host. text, when given, names the link.
     */
    private static Object addLink(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        String url = r.need("link");
        String rest = url.replaceFirst("^https?://", "");
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1).replaceAll("[/?#].*$", "");
        JSONObject target = path.isEmpty() ? null : r.store.byScreenName(path);
        JSONArray links = g.optJSONArray("links");
        if (links == null)
            Json.put(g, "links", links = new JSONArray());
        long id = 0;
        for (int i = 0; i < links.length(); i++)
            id = Math.max(id, links.optJSONObject(i).optLong("id"));
        id++;
        String name, photo50, photo100;
        if (target != null) {
            long ownerId = r.store.group(target.optLong("id")) == target ? -target.optLong("id") : target.optLong("id");
            name = ownerId < 0 ? target.optString("name") : target.optString("first_name") + " " + target.optString("last_name");
            photo50 = Json.avatar(r.store, ownerId, 50);
            photo100 = Json.avatar(r.store, ownerId, 100);
        } else {
            name = host;
            photo50 = Media.img(r.store, "l" + g.optLong("id") + "_" + id, 50, 50);
            photo100 = Media.img(r.store, "l" + g.optLong("id") + "_" + id, 100, 100);
        }
        String text = r.str("text");
        JSONObject link = Json.o("id", id, "url", url, "name", text != null ? text : name, "desc", target != null ? "" : host,
                "photo_50", photo50, "photo_100", photo100);
        links.put(link);
        return link;
    }

    private static JSONObject link(Request r, JSONObject g) throws ApiError {
        long id = r.lng("link_id");
        JSONArray links = g.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++)
            if (links.optJSONObject(i).optLong("id") == id)
                return links.optJSONObject(i);
        throw ApiError.param("link_id");
    }

    /** Renames a link (text is the name the edit screen shows). */
    private static Object editLink(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        Json.put(link(r, g), "name", r.strOr("text", ""));
        return 1;
    }

    private static Object deleteLink(Request r) throws ApiError {
        JSONObject g = group(r, "group_id");
        needManager(r, g);
        JSONObject l = link(r, g);
        JSONArray links = g.optJSONArray("links");
        for (int i = 0; i < links.length(); i++)
            if (links.optJSONObject(i) == l)
                links.remove(i);
        return 1;
    }

    /** A community token for a manager of the community. */
    private static Object getToken(Request r) throws ApiError {
        long me = r.userId();
        JSONObject g = group(r, "group_id");
        if (!r.store.isAdmin(g.optLong("id"), me))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you are not a manager of this community");
        return Json.o("access_token", r.store.issueToken(-g.optLong("id")));
    }
}
