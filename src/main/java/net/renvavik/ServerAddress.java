/*
 * Describes a server entry by kind, host and weight, optionally linked to another entry through
 * chained. The constructor always leaves address null and secure false. clone copies the chain
 * recursively, so a chain of length n becomes n new objects. equals compares weight, kind and
 * host, and hashCode mixes host and weight.
 */
package net.renvavik;

import java.io.Serializable;
import java.net.InetSocketAddress;

public final class ServerAddress implements Serializable, Cloneable {
	
    private ServerAddress chained;
	
    /**
     * These are public and mutable. clone goes through the constructor, so changed port values
     * come back as these defaults in the copy.
     */
    public int primaryPort = 27414;
    public int secondaryPort = 27412;
	
    private final InetSocketAddress address;
    private final boolean secure;
    private final int kind;
    private final String host;
    private final int weight;
	
    @Override
    public ServerAddress clone() {
        ServerAddress server = new ServerAddress(this.kind, this.host, this.weight);
        if (this.chained != null) {
            server.setChained(this.chained.clone());
        }
        return server;
	}
	
    public InetSocketAddress getAddress() {
        return this.address;
	}
	
    public int getKind() {
        return this.kind;
	}
	
    public int getWeight() {
        return this.weight;
	}
	
    public boolean isSecure() {
        return this.secure;
	}
	
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerAddress)) {
            return false;
        }
        ServerAddress that = (ServerAddress) o;
        // Ports and chained are ignored. A null host throws a NullPointerException in both equals
        // and hashCode.
        if (this.weight != that.weight) {
            return false;
        }
        if (this.kind != that.kind) {
            return false;
        }
        if (this.host.equals(that.host)) {
            return true;
        }
        return false;
	}
	
    public void setChained(ServerAddress chained) {
        this.chained = chained;
	}
	
    @Override
    public int hashCode() {
        return (this.host.hashCode() * 31) + this.weight;
	}
	
    public ServerAddress(int kind, String host, int weight) {
        this.secure = false;
        this.kind = kind;
        this.host = host;
        this.weight = weight;
        this.address = null;
	}
	
} // ServerAddress
