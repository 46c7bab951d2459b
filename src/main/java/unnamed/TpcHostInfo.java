/*
 * Plain data holder for one sync host: id, address, port, enabled flag and key.
 */
package unnamed;

/**
 * A sync server host of the page's tpchosts list.
 */
public final class TpcHostInfo {
	public int hostId;
	public String host;
	public int port;
	public boolean enabled;
	public String key = "";
}
