/*
 * Implements HostnameVerifier for TLS. verify takes the first peer certificate and checks the host
 * against that certificate's subject alternative names. Hosts that HostUtils.isIpAddress accepts
 * are compared case-insensitively with the IP address entries. Other hosts are lowercased and
 * matched against the DNS name entries through matchWildcard. The common name is never consulted,
 * so a certificate without a matching alternative name fails, and the class keeps no state, so the
 * single INSTANCE can be shared.
 */
package net.selladex;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import util.HostUtils;

public final class HostnameMatcher implements HostnameVerifier {

    // INSTANCE
    public static final HostnameMatcher INSTANCE = new HostnameMatcher();

    // Constructor

    private HostnameMatcher() {
    }

    // Get All Names

    // Subject alternative name types: 7 is an IP address, 2 is a DNS name
    public static List getAllNames(X509Certificate c) {
        // IP entries come before DNS entries in the result, and the list is sized to hold both
        // exactly.
        List ipAddresses = getSubjectAltNames(c, 7);
        List dnsNames = getSubjectAltNames(c, 2);
        ArrayList<String> names = new ArrayList<String>(ipAddresses.size() + dnsNames.size());
        names.addAll(ipAddresses);
        names.addAll(dnsNames);
        return names;
    }

    private static List getSubjectAltNames(X509Certificate c, int wantedType) {
        List<String> names = new ArrayList<String>();
        try {
            // Each entry is a list whose first element is the Integer type and whose second is the
            // value. Entries that are too short, or that carry a null type or value, are skipped.
            Collection entries = c.getSubjectAlternativeNames();
            if (entries == null) {
                // A certificate without the extension yields an empty list rather than null.
                return Collections.emptyList();
            }
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                List list = (List) it.next();
                if (list != null && list.size() >= 2) {
                    Integer type = (Integer) list.get(0);
                    if (type != null && type.intValue() == wantedType) {
                        String name = (String) list.get(1);
                        if (name != null) {
                            names.add(name);
                        }
                    }
                }
            }
            return names;
        } catch (CertificateParsingException e) {
            // An unparsable extension is treated as having no names, which makes verification
            // fail.
            return Collections.emptyList();
        }
    }

    // Verify

    private boolean matchDnsNames(String host, X509Certificate c) {
        // Locale.US keeps lowercasing independent of the default locale, which could otherwise map
        // letters such as 'I' differently.
        host = host.toLowerCase(Locale.US);
        List l = getSubjectAltNames(c, 2);
        for (int i = 0; i < l.size(); i++) {
            String dns = (String) l.get(i);
            if (matchWildcard(host, dns)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchIpAddresses(String hostname, X509Certificate c) {
        List names = getSubjectAltNames(c, 7);
        int size = names.size();
        for (int i = 0; i < size; i++) {
            if (hostname.equalsIgnoreCase((String) names.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyHostname(String name, X509Certificate c) {
        if (HostUtils.isIpAddress(name)) {
            return matchIpAddresses(name, c);
        }
        return matchDnsNames(name, c);
    }

    public boolean matchWildcard(String name, String p) {
        // An empty or null value, a leading dot, or a trailing double dot on either side is
        // rejected at once.
        if (name == null || name.length() == 0 || name.startsWith(".") || name.endsWith("..") || p == null || p.length() == 0 || p.startsWith(".") || p.endsWith("..")) {
            return false;
        }
        // Both sides get exactly one trailing dot, so 'a.com' and 'a.com.' compare equal.
        if (!name.endsWith(".")) {
            name = name + '.';
        }
        if (!p.endsWith(".")) {
            p = p + '.';
        }
        String lp = p.toLowerCase(Locale.US);
        if (!lp.contains("*")) {
            // Without a wildcard the match is exact. Only the pattern is lowercased here;
            // matchDnsNames lowercases the host beforehand.
            return name.equals(lp);
        }
        // Only a single leading '*.' label is allowed, so patterns such as 'a*.com.' or '*.*.com.'
        // are rejected.
        if (!lp.startsWith("*.") || lp.indexOf('*', 1) != -1) {
            return false;
        }
        if (name.length() < lp.length()) {
            return false;
        }
        // A bare '*' becomes '*.', which would otherwise match any single-label name, so it is
        // refused.
        if ("*.".equals(lp)) {
            return false;
        }
        // dotlp keeps the leading dot; for example, '*.example.com.' gives '.example.com.'.
        String dotlp = lp.substring(1);
        if (!name.endsWith(dotlp)) {
            return false;
        }
        int prefixLength = name.length() - dotlp.length();
        return prefixLength <= 0 || name.lastIndexOf(46, prefixLength - 1) == -1;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first certificate, the peer's own, is checked. An SSLException, including
            // an unverified peer, gives false.
            return verifyHostname(hostname, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
