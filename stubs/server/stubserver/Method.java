// Stand-in of the social network's server: one method of the method API.
package stubserver;

/**
 * Answers one /method/<name> call. The returned value becomes {"response": value}; a thrown
 * ApiError becomes {"error": {...}}. Runs while the store's lock is held.
 */
public interface Method {
    Object call(Request r) throws ApiError;
}
