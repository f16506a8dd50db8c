package mellalix.util;

import java.util.concurrent.ConcurrentHashMap;

/** Application-wide registry of shared objects, such as the connection factory that the
 * repositories and DAOs look up under "CONN_FACTORY_KEY".
 */
public class Context {

  private static final Context INSTANCE = new Context();

  private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

  private Context() {
  }

  public static Context getInstance() {
    return INSTANCE;
  }

  /** Returns the object stored under the key, or null. */
  public Object get(String key) {
    return values.get(key);
  }

  /** Stores the object under the key; a null value removes the key. */
  public void put(String key, Object value) {
    // ConcurrentHashMap rejects null values, so null removes the key, and get() then returns null
    // as for a key never set.
    if (value == null)
      values.remove(key);
    else
      values.put(key, value);
  }
}
