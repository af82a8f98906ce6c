/*
 * Keeps session scopes in Redis through a Jedis connection pool, using one hash per session key
 * whose fields are application names holding serialized scopes. Each write also stores a parallel
 * metadata hash with the write time and the timeout in milliseconds. It records the key in a
 * global set and in a set for the current node. Reads, counts and listings walk the global set and
 * deserialize entry by entry, while cleanUp walks the node sets named by the discovery manager and
 * deletes entries whose metadata reports expiry.
 */
package coldfusion.runtime.session.external;

import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.session.NodeDiscoveryManager;
import coldfusion.runtime.session.SessionEndEventInvoker;
import coldfusion.runtime.session.SessionStorage;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisSessionStorage implements SessionStorage {
    
    /**
     * Prefix of the metadata hash for a session key; the full key is this value, a colon and the
     * session key, and its fields mirror the application names in the session hash.
     */
    private static final String SESSION_METADATA_BASE_KEY = "cf:sessions:metadata";
    /**
     * Set of every session key written through setSession; counts, listings and sessionExists read
     * only this set.
     */
    private static final String SESSION_KEY_LIST = "cf:sessions:keylist";
    /**
     * Prefix of the per-node set of session keys; the node name is appended directly with no
     * separator.
     */
    private static final String NODE_SESSION_LIST = "cf:sessions:nodes:";
    
    private JedisPool connectionPool = null;
    NodeDiscoveryManager nodeDiscoveryManager;
    /**
     * Built once from the node name at construction, for example node "node1" gives
     * "cf:sessions:nodes:node1", so every write and removal by this instance uses that one node
     * set.
     */
    private String node_seession_set_key;
    private RedisConfig redisConfig = null;
    
    /**
     * The pool takes host, port, timeout, password and database from the config, so the config
     * must be complete before construction.
     */
    public RedisSessionStorage(RedisConfig config, NodeDiscoveryManager dm) {
        this.connectionPool = new JedisPool(new JedisPoolConfig(), config.getHost(), config.getPort(), config.getTimeout(), config.getPassword(), config.getDatabase());
        this.redisConfig = config;
        // The pool keeps the password; the stored config no longer needs it.
        this.redisConfig.setPassword(null);
        this.nodeDiscoveryManager = dm;
        this.node_seession_set_key = this.getNodeSessionListKey(this.nodeDiscoveryManager.getNode().getName());
    }
    
    public RedisConfig getRedisConfig () {
        return this.redisConfig;
    }
    
    @Override
    public void test(final String host, final int port, final String password, final String... args) {
        RedisSessionStorage.testConnection(host, port, password, args);
    }

    /**
     * Opens a standalone connection outside the pool, authenticates only when the password is not
     * blank, and pings; any connection or auth failure propagates to the caller, and the
     * connection is closed either way.
     */
    public static void testConnection(final String host, final int port, final String password, final String... args) {
        Jedis connection = null;
        try {
            connection = new Jedis(host, port);
            if (password != null && !password.trim().equalsIgnoreCase("")) {
                connection.auth(password);
            }
            connection.ping();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }  
    
    @Override
    public SessionScope getSession(final String appName, final String key) throws IOException {
        try (Jedis jedis = this.connectionPool.getResource()) {
            final byte[] serializedSession = jedis.hget(key.getBytes(), appName.getBytes());
            if (serializedSession != null) {
                return (SessionScope)SessionSerializer.deSerialize(serializedSession);
            }
            return null;
        }
    }
    
    @Override
    public void setSession(final String appName, final String key, final SessionScope s) throws IOException {
        try (Jedis jedis = this.connectionPool.getResource()) {
            jedis.hset(key.getBytes(), appName.getBytes(), SessionSerializer.serialize(s));
            // The timeout is stored in milliseconds, so a scope with a 1800 second interval gives
            // 1,800,000.
            final SessionMetadata metadata = new SessionMetadata(System.currentTimeMillis(), s.getMaxInactiveInterval() * 1000L);
            jedis.hset(this.getSessionMetadataKey(key), appName.getBytes(), SessionSerializer.serialize(metadata));
            // The key goes into both the global and the node set on every write; set semantics
            // make repeated writes harmless.
            jedis.sadd(RedisSessionStorage.SESSION_KEY_LIST, new String[] { key });
            jedis.sadd(this.node_seession_set_key, new String[] { key });
        }
    }
    
    private String getNodeSessionListKey(String name) {
        return RedisSessionStorage.NODE_SESSION_LIST + name;
    }
    
    private byte[] getSessionMetadataKey(final String key) {
        return (RedisSessionStorage.SESSION_METADATA_BASE_KEY + ":" + key).getBytes();
    }

    @Override
    public void remove(final String key, final String appName) {
        this.remove(key, appName, null);
    }

    /**
     * Deletes the metadata field and then the session field for one application, and drops the key
     * from both sets only once the session hash has no fields left. For example, with applications
     * A and B under one key, removing A leaves one field, so the key stays listed until B is
     * removed as well.
     */
    private void remove(final String key, final String appName, Jedis jedis) {
        // Only connections borrowed here are returned to the pool here.
        boolean release = true;
        if (jedis == null) {
            jedis = this.connectionPool.getResource();
        } else {
            release = false;
        }
        try {
            jedis.hdel(this.getSessionMetadataKey(key), new byte[][] { appName.getBytes() });
            jedis.hdel(key.getBytes(), new byte[][] { appName.getBytes() });
            if (jedis.hlen(key.getBytes()) <= 0L) {
                jedis.srem(RedisSessionStorage.SESSION_KEY_LIST, new String[] { key });
                jedis.srem(this.node_seession_set_key, new String[] { key });
            }
        } finally {
            if (release) {
                this.connectionPool.returnResourceObject(jedis);
            }
        }
    }

    @Override
    public List<SessionEndEventInvoker> cleanUp() {
        Iterator<String> nodes = this.nodeDiscoveryManager.getNodesForSessionCleanup();
        if (nodes != null && nodes.hasNext()) {
            Jedis jedis = this.connectionPool.getResource();
            try {
                SessionMetadata metadata = null;
                while (nodes.hasNext()) {
                    Set<String> sessionKeys = jedis.smembers(this.getNodeSessionListKey(nodes.next()));
                    if (sessionKeys != null) {
                        for (String sessionKey : sessionKeys) {
                            Map<byte[], byte[]> appSessionMetadata = jedis.hgetAll(this.getSessionMetadataKey(sessionKey));
                            if (appSessionMetadata != null) {
                                Set<byte[]> appNames = appSessionMetadata.keySet();
                                if (appNames != null) {
                                    for (byte[] app : appNames) {
                                        try {
                                            metadata = (SessionMetadata)SessionSerializer.deSerialize(appSessionMetadata.get(app));
                                            if (metadata != null && metadata.isExpired()) {
                                                this.remove(sessionKey, new String(app), jedis);
                                            }
                                        }
                                        catch (IOException ex) {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
            finally {
                this.connectionPool.returnResourceObject(jedis);
            }
        }
        // The result is always null, so callers receive no end-event invokers from this storage.
        return null;
    }
    
    @Override
    public int getActiveSessionCount(final String appName) throws IOException {
        // A null application name means all applications, so counting falls to getSessionCount.
        if (appName == null) {
            return this.getSessionCount();
        }
        int count = 0;
        try (Jedis jedis = this.connectionPool.getResource()) {
            Set<String> sessionKeys = jedis.smembers(RedisSessionStorage.SESSION_KEY_LIST);
            if (sessionKeys != null) {
                for (String sessionKey : sessionKeys) {
                    // Only the metadata field is read, so live sessions are counted without
                    // deserializing their scopes.
                    byte[] sessionMetadata = jedis.hget(this.getSessionMetadataKey(sessionKey), appName.getBytes());
                    if (sessionMetadata != null) {
                        SessionMetadata metadata = (SessionMetadata)SessionSerializer.deSerialize(sessionMetadata);
                        if (!metadata.isExpired()) {
                            ++count;
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public ConcurrentMap<String, Object> getApplicationSessionMap(final String key) throws IOException {
        try (Jedis jedis = this.connectionPool.getResource()) {
            final Map<byte[], byte[]> sessionsAppsKeys = jedis.hgetAll(key.getBytes());
            if (sessionsAppsKeys == null) {
                return null;
            }
            final Set<byte[]> appNameKeys = sessionsAppsKeys.keySet();
            final ConcurrentHashMap<String, Object> appSessionMap = new ConcurrentHashMap<String, Object>();
            for (byte[] app : appNameKeys) {
                appSessionMap.put(new String(app), SessionSerializer.deSerialize(sessionsAppsKeys.get(app)));
            }
            return appSessionMap;
        }
    }

    @Override
    public ConcurrentMap<String, Object> getAppSessions(final String appName) throws IOException {
        ConcurrentMap<String, Object> appSessions = new ConcurrentHashMap<String, Object>();
        try (Jedis jedis = this.connectionPool.getResource()) {
            final Set<String> sessionKeys = jedis.smembers(RedisSessionStorage.SESSION_KEY_LIST);
            if (sessionKeys != null) {
                SessionScope session = null;
                for (String sessionKey : sessionKeys) {
                    final byte[] obj = jedis.hget(sessionKey.getBytes(), appName.getBytes());
                    if (obj != null) {
                        session = (SessionScope)SessionSerializer.deSerialize(obj);
                        appSessions.put(session.getTrackerSessionId(), session);
                    }
                }
            }
        }
        return appSessions;
    }

    @Override
    public void setAppSession(final String key, final ConcurrentMap<String, Object> sessions) throws IOException {
        if (sessions != null && sessions.size() > 0) {
            for (Map.Entry<String, Object> sessionEntry : sessions.entrySet()) {
                this.setSession(sessionEntry.getKey(), key, (SessionScope)sessionEntry.getValue());
            }
        }
    }

    @Override
    public int getSessionCount() throws IOException {
        int count = 0;
        byte[] sessionMetadata;
        try (Jedis jedis = this.connectionPool.getResource()) {
            Set<String> sessionKeys = jedis.smembers(RedisSessionStorage.SESSION_KEY_LIST);
            if (sessionKeys != null) {
                for (String sessionKey : sessionKeys) {
                    Map<byte[], byte[]> appSessionsMap = jedis.hgetAll(this.getSessionMetadataKey(sessionKey));
                    if (appSessionsMap != null) {
                        Set<byte[]> keySet = appSessionsMap.keySet();
                        for (byte[] appName : keySet) {
                            sessionMetadata = appSessionsMap.get(appName);
                            if (sessionMetadata != null) {
                                SessionMetadata metadata = (SessionMetadata)SessionSerializer.deSerialize(sessionMetadata);
                                if (metadata.isExpired()) {
                                    continue;
                                }
                                ++count;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public Set<SessionKeyObject> getSessionKeyObjects() {
        return null;
    }
    
    @Override
    public Set<String> getSessionKeys() {
        // Returns the global key set as Redis reports it, including keys whose entries may already
        // be expired.
        try (Jedis jedis = this.connectionPool.getResource()) {
            return jedis.smembers(RedisSessionStorage.SESSION_KEY_LIST);
        }
    }
    
    @Override
    public boolean sessionExists(final String m_cfid, final String m_cftoken) {
        // Checks only membership of the joined key in the global set, not expiry or any
        // application entry.
        try (Jedis jedis = this.connectionPool.getResource()) {
            return jedis.sismember(RedisSessionStorage.SESSION_KEY_LIST, this.getKey(m_cfid, m_cftoken));
        }
    }
    
    private String getKey(final SessionScope scope) {
        return getKey(scope.getCfid(), scope.getCftoken());
    }
    
    /**
     * Joins the two ids with an underscore, for example "100" and "abc" give "100_abc", which must
     * match the keys used by setSession callers for sessionExists to find them.
     */
    private String getKey(final String m_cfid, final String m_cftoken) {
        final StringBuilder builder = new StringBuilder();
        builder.append(m_cfid).append('_').append(m_cftoken);
        return builder.toString();
    }
    
    @Override
    public boolean isMomoryTrackingSupported() {
        return false;
    }
    
    @Override
    public SessionMemoryMonitor getSessionMemoryMonitor() {
        return null;
    }
    
    @Override
    public void updateLastAccess(final SessionScope session) throws IOException {
        try {
            try (Jedis jedis = this.connectionPool.getResource()) {
                jedis.hset(this.getKey(session).getBytes(), session.getAppName().getBytes(), SessionSerializer.serialize(session));
                final SessionMetadata metadata = new SessionMetadata(System.currentTimeMillis(), session.getMaxInactiveInterval() * 1000L);
                jedis.hset(this.getSessionMetadataKey(this.getKey(session)), session.getAppName().getBytes(), SessionSerializer.serialize(metadata));
            }
        }
        catch (Exception e) {
            CFLogs.SECURITY_LOG.error("Unable to save session to redis", e);
        }
    }
}
