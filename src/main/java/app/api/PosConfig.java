/*
 * Keeps in-memory product and promotion records for a POS module and serves them as "new" and
 * "top" lists. On start, stored records are loaded from two local tables, a cached POS config is
 * read, and the current screen's config is requested; either config path leads to fetchProducts. A
 * product result replaces the in-memory lists and the tables only when it differs, and a changed
 * product list is also sent with the shop id to a report request. Each request field doubles as an
 * in-flight guard: it is set when a request starts, cleared in that request's callback, and
 * cancelled in onStop.
 */
package app.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.CancelableTask;

import app.dorsazo.client.ConfigCallback;
import apirequest.ResultCallback;

import app.pos.PosModule;
import app.pos.PosTable;

import app.screen.ScreenClient2;
import app.screen.ScreenListener;

import com.dorsazo.data.PosRecord;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.NetCoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PosConfig extends PosModule {
    /**
     * Non-null while a product request is pending, and fetchProducts returns early in that state;
     * screenRequest and shopRequest play the same role for their own requests.
     */
    private CancelableTask productRequest;
    private PosTable productFeed;
    private List productRecords;
    private ConfigStore posCache;
    /**
     * Last config acted on; a screen config equal to it is ignored, so products are not refetched
     * for an unchanged config.
     */
    private ConfigStore.Config2 lastPos;
    private CancelableTask screenRequest;
    private CancelableTask shopRequest;
    private PosTable promotionFeed;
    private List promotionRecords;

    public PosConfig() {
        super("hdl", 1, "tcsl_config");
        this.posCache = new ConfigStore();
        this.lastPos = new ConfigStore.Config2();
        // Start empty so queryData can answer before any load or fetch has finished.
        this.productRecords = new ArrayList(0);
        this.promotionRecords = new ArrayList(0);
        this.productFeed = this.getTable("product");
        this.promotionFeed = this.getTable("promotion");
    }

    /**
     * Requests product and promotion data for the given config; repeated triggers while one is
     * pending collapse into that single request.
     */
    private void fetchProducts(ConfigStore.Config2 pos) {
        if (this.productRequest != null) {
            return;
        }
        TcslDataApi request = new TcslDataApi(pos);
        this.productRequest = request.makeRequest(new ResultCallback() {
            @Override
            public void onResult(Object object, Object object2) {
                this.handleResult((TcslDataApi.TcslResult) object, (NetCoreException) object2);
            }

            public void handleResult(TcslDataApi.TcslResult result, NetCoreException exception) {
                // Cleared before any checks so that a failed or empty result still lets the next
                // trigger start a fresh request.
                PosConfig.this.productRequest = null;
                if (exception != null || result == null) {
                    return;
                }
                synchronized (PosConfig.this) {
                    // Only a changed item list is copied and saved: an equal list skips the table
                    // write and the report, and a null list leaves the current records untouched.
                    if (result.items != null &&
                            !PosConfig.this.productRecords.equals(result.items)) {
                        PosConfig.this.productRecords.clear();
                        PosConfig.this.productRecords.addAll(result.items);
                        PosConfig.this.productFeed.saveRecords(result.items);
                        PosConfig.this.fetchShopPromotions(result);
                    }

                    // Featured records are compared on their own, so they can update even when the
                    // item list was unchanged, and vice versa.
                    if (result.featured != null &&
                            !PosConfig.this.promotionRecords.equals(result.featured)) {
                        PosConfig.this.promotionRecords.clear();
                        PosConfig.this.promotionRecords.addAll(result.featured);
                        PosConfig.this.promotionFeed.saveRecords(result.featured);
                    }
                }
            }
        });
    }

    /**
     * Requests the config for the current screen id; if screen info is not yet known, it waits for
     * the first screen-info change and then tries again.
     */
    private void fetchScreenInfo() {
        if (this.screenRequest != null) {
            return;
        }
        ScreenInfo screenInfo = ScreenClient2.getInstance().getScreenInfo();
        if (screenInfo != null) {
            long screenId = screenInfo.getId();
            ScreenConfigApi configFetch = new ScreenConfigApi(screenId);
            this.screenRequest = configFetch.makeRequest(new ResultCallback() {
                @Override
                public void onResult(Object object, Object object2) {
                    this.handleResult((ConfigStore.Config2) object, (NetCoreException) object2);
                }

                public void handleResult(ConfigStore.Config2 pos, NetCoreException exception) {
                    PosConfig.this.screenRequest = null;
                    if (exception != null) {
                        exception.printStackTrace();
                        return;
                    }
                    Log.d("TcslPos", "onResult: " + pos);
                    if (pos == null) {
                        return;
                    }
                    // A new or different config is persisted, becomes lastPos, and triggers a
                    // product fetch, while a repeat of the same config does nothing.
                    if (!PosConfig.this.lastPos.equals(pos)) {
                        PosConfig.this.posCache.saveConfig(pos);
                        PosConfig.this.lastPos = pos;
                        PosConfig.this.fetchProducts(pos);
                    }
                }
            });
        } else {
            // Screen info not available yet: retry once it arrives
            ScreenClient2.getInstance().addScreenListener(new ScreenListener() {
                @Override
                public void onScreenInfoChanged(ScreenInfo screenInfo, String s) {
                    // The listener removes itself before retrying so it reacts only once; if
                    // screen info is still null on that retry, a new listener is registered.
                    ScreenClient2.getInstance().removeScreenListener(this);
                    PosConfig.this.fetchScreenInfo();
                }

                @Override
                public void onScreenFetchStateChanged(ScreenFetchState screenFetchState) {
                }

                @Override
                public void onOnOffChanged(List list) {
                }

            });
        }
    }

    /**
     * Sends the product result together with the shop id; when screen info is missing nothing is
     * sent and no retry is scheduled.
     */
    private void fetchShopPromotions(TcslDataApi.TcslResult tcslResult) {
        if (this.shopRequest != null) {
            return;
        }
        ScreenInfo screenInfo = ScreenClient2.getInstance().getScreenInfo();
        if (screenInfo != null) {
            long shopId = screenInfo.getShopId();
            ReportDataApi appApi = new ReportDataApi(shopId, tcslResult);
            this.shopRequest = appApi.makeRequest(new ResultCallback() {
                @Override
                public void onResult(Object object, Object object2) {
                    this.handleResult((Boolean) object, (NetCoreException) object2);
                }

                public void handleResult(Boolean aBoolean, NetCoreException exception) {
                    PosConfig.this.shopRequest = null;
                    // The report outcome is only logged, and a failure is dropped silently.
                    if (exception == null && aBoolean != null) {
                        Log.d("TcslPos", "onResult: " + aBoolean);
                    }
                }
            });
        }
    }

    /**
     * Builds the response from the comma-separated "type" parameter; for example "type=new,top"
     * fills both keys. Tokens must match exactly, so " top" with a space or unknown tokens are
     * ignored.
     */
    @Override
    protected HashMap queryData(Uri uri) {
        HashMap results = new HashMap();
        String typeString = uri.getQueryParameter("type");
        boolean hasNew = false;
        boolean hasTop = false;
        if (typeString != null && !TextUtils.isEmpty(typeString)) {
            String[] types = typeString.split(",");
            for (String str : types) {
                if ("new".equals(str)) {
                    hasNew = true;
                }
                if ("top".equals(str)) {
                    hasTop = true;
                }
            }
        }
        // The "new" key is added only when promotions exist, so requesting "new" with no
        // promotions leaves the key absent.
        if (hasNew && !this.promotionRecords.isEmpty()) {
            ArrayList newList = new ArrayList();
            if (this.promotionRecords.size() > 0) {
                // The first promotion is labelled "new" and the second "hot"; any further
                // promotions are not returned.
                PosRecord record = (PosRecord) this.promotionRecords.get(0);
                JSONObject json = record.json;
                Log.d("TcslPos", "onQuery 1: " + json);
                String name = json.optString("item_name");
                String image = json.optString("big_pic_url");
                double price = json.optDouble("std_price");
                // The price is given two decimals, so 12.5 becomes "¥12.50"; a missing std_price
                // makes optDouble return NaN, which is formatted as "¥NaN".
                String priceText = String.format(Locale.CHINA, "¥%.2f", price);
                JSONObject item = new JSONObject();

                try {
                    item.put("name", name);
                    item.put("price", priceText);
                    item.put("image", image);
                    item.put("type", "new");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Ids are positions in the returned list, not ids from the source records.
                String id = String.valueOf(0);
                newList.add(new PosRecord(id, item));
            }

            if (this.promotionRecords.size() > 1) {
                PosRecord record = (PosRecord) this.promotionRecords.get(1);
                JSONObject json = record.json;
                Log.d("TcslPos", "onQuery 2: " + json);
                String name = json.optString("item_name");
                String image = json.optString("big_pic_url");
                double price = json.optDouble("std_price");
                String priceText = String.format(Locale.CHINA, "¥%.2f", price);
                JSONObject item = new JSONObject();

                try {
                    item.put("name", name);
                    item.put("price", priceText);
                    item.put("image", image);
                    item.put("type", "hot");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String id = String.valueOf(1);
                newList.add(new PosRecord(id, item));
            }

            Log.d("TcslPos", "onQuery: " + newList);
            results.put("new", newList);
        }

        // Unlike "new", the "top" key is always added when requested, even as an empty list when
        // there are no product records.
        if (hasTop) {
            // Sum sold quantities per item id, then sort best sellers first
            Map salesById = new HashMap();
            // Aggregates quantities per item_id. A missing last_qty counts as 0, and a missing
            // item_id becomes "", so all such records merge into one entry.
            Iterator iterator = this.productRecords.iterator();

            while (iterator.hasNext()) {
                PosRecord record = (PosRecord) iterator.next();
                JSONObject json = record.json;
                SalesEntry sales = new SalesEntry();
                sales.record = record;
                int saleQty = json.optInt("last_qty");
                String itemId = json.optString("item_id");
                SalesEntry existing = (SalesEntry) salesById.get(itemId);
                // Example: two records with item_id "A" and last_qty 3 and 2 give one entry with
                // qty 5, which keeps the first record's JSON for the name and image.
                if (existing != null) {
                    existing.qty += saleQty;
                    salesById.put(itemId, existing);
                } else {
                    sales.qty = saleQty;
                    salesById.put(itemId, sales);
                }
            }

            ArrayList sorted = new ArrayList(salesById.values());
            // Orders the entries from highest to lowest summed quantity using compareCount.
            Collections.sort(sorted, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return this.compareSales((SalesEntry) first, (SalesEntry) second);
                }

                public int compareSales(SalesEntry first, SalesEntry second) {
                    return first.compareCount(second);
                }
            });
            ArrayList localList = new ArrayList();
            int count = ((List) sorted).size();

            // Every aggregated item is returned with no cap, and its id is its rank index starting
            // at 0.
            for (int index = 0; index < count; ++index) {
                SalesEntry entry = (SalesEntry) sorted.get(index);
                JSONObject item = new JSONObject();

                try {
                    String name = entry.record.json.optString("item_name");
                    String image = entry.record.json.optString("image_url");
                    String lastPrice = entry.record.json.optString("last_price");
                    item.put("name", name);
                    // The summed quantity is sent as a string, for example "5".
                    item.put("saleCount", String.valueOf(entry.qty));
                    item.put("image", image);
                    String id = String.valueOf(index);
                    localList.add(new PosRecord(id, item));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            results.put("top", localList);
        }

        return results;
    }

    @Override
    protected void onConfigUpdated(JSONObject config) {
        Log.d("TcslPos", "onReconfig: " + config);
    }

    /**
     * Loads the stored records and the cached config, then starts the screen config request; both
     * config paths may call fetchProducts, and the productRequest guard keeps only one request in
     * flight.
     */
    @Override
    protected void onStart(JSONObject config) {
        this.promotionFeed.queryRecords(new PosTable.QueryCallback() {
            @Override
            public void onResult(List records) {
                PosConfig.this.promotionRecords.addAll(records);
            }
        });
        this.productFeed.queryRecords(new PosTable.QueryCallback() {
            @Override
            public void onResult(List records) {
                PosConfig.this.productRecords.addAll(records);
            }
        });
        this.posCache.fetchConfig(new ConfigCallback() {
            @Override
            public void onResult(Object result, Throwable error) {
                this.onConfigRead((ConfigStore.Config2) result, error);
            }

            // A read error is ignored; a cached config becomes lastPos, so an identical screen
            // config arriving afterwards will not refetch.
            public void onConfigRead(ConfigStore.Config2 pos, Throwable error) {
                if (pos != null) {
                    PosConfig.this.lastPos = pos;
                    PosConfig.this.fetchProducts(pos);
                }
            }
        });
        this.fetchScreenInfo();
    }

    /**
     * Cancels each pending request and clears its guard, so a later start can issue new requests.
     */
    @Override
    protected void onStop() {
        if (this.productRequest != null) {
            this.productRequest.cancel();
            this.productRequest = null;
        }

        if (this.screenRequest != null) {
            this.screenRequest.cancel();
            this.screenRequest = null;
        }

        if (this.shopRequest != null) {
            this.shopRequest.cancel();
            this.shopRequest = null;
        }

    }

    /**
     * Pairs the first record seen for an item id with the quantity summed over all records that
     * have that id.
     */
    public static final class SalesEntry {
        PosRecord record;
        long qty;

        // Descending by quantity
        protected int compareCount(SalesEntry entry) {
            // Example: with this.qty 5 and entry.qty 2 the result is -3, so this entry sorts
            // before the other.
            long diff = entry.qty - this.qty;
            return (int) diff;
        }
    }
}
