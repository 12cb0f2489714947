// Stand-in of the social network's server: the table of method-API names and their handlers.
package stubserver;

import java.util.Map;
import java.util.TreeMap;

/**
 * Filled at start by every domain class (see StubServer.registerDomains). A name registered twice
 * is a mistake between two domain files, so it fails loudly.
 */
public final class Registry {
    private final Map<String, Method> methods = new TreeMap<>();
    public final StubServer server;

    Registry(StubServer server) {
        this.server = server;
    }

    public void add(String name, Method m) {
        if (methods.containsKey(name))
            throw new IllegalStateException("method registered twice: " + name);
        methods.put(name, m);
    }

    public Method get(String name) {
        return methods.get(name);
    }

    public java.util.Set<String> names() {
        return methods.keySet();
    }
}
