package com.dorsazo.net;

import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.dorsazo.data.Lookup;

import java.io.IOException;

import okhttp3.Request;

/**
 * Turns a Lookup.Node into a Request. Each failure kind surfaces as its own checked exception.
 */
public interface NodeResolver {
    Request resolve(Lookup.Node node) throws PackageManager.NameNotFoundException, RemoteException, IOException, IllegalAccessException;
}
