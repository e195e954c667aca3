package com.dorsazo.net;

import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.dorsazo.data.Lookup;

import java.io.IOException;

import okhttp3.o_2;

/**
 * Turns a Lookup.Node into an o_2. Each failure kind surfaces as its own checked exception.
 */
public interface NodeResolver {
    o_2 resolve(Lookup.Node node) throws PackageManager.NameNotFoundException, RemoteException, IOException, IllegalAccessException;
}
