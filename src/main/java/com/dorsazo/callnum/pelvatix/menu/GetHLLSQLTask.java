/*
 * Polls a database through MySQLManager on its own thread and hands changed results to a listener.
 * Each pass connects if needed, fetches the order list, sleeps a second, and fetches the menu on
 * about every 120th pass. A list is delivered only when its text differs from the last one
 * delivered. Attempt and success counters build up between deliveries, are sent along with each
 * one, then reset, and onCancel stops the loop and closes the manager.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class GetHLLSQLTask extends Thread{

    public interface OnHLLSQLDataListener{
        void onOrderFoodList(JSONArray jsonArray);
        void onMenuFoodList(JSONArray jsonArray);
        void onSQLStatusStatistics(int queryCountTotal, int querySuccessTotal);
    }


    private MySQLManager mySQLManager;

    private String mySQLIp;
    private OnHLLSQLDataListener listener;
    private JSONArray cacheMenuArray;
    private JSONArray cacheFoodArray;

    private boolean isRunningBool = true;
    /**
     * Starts at the maximum so the first connected pass queries the menu at once; with the
     * one-second sleep per pass, the menu is then refetched about every two minutes.
     */
    private int currentCount = 2 * 60;
    private final int CURRENT_COUNT_MAX = 2 * 60;
    private int currentQuerySQLTotal = 0;
    private int currentQuerySQLSuccess = 0;

    public GetHLLSQLTask(String ip) {
        mySQLIp = ip;
        mySQLManager = MySQLManager.get();
    }


    /**
     * Compares by JSON text, so arrays with the same elements in the same order match; a null
     * current always counts as changed, including when both are null.
     */
    private boolean isEqual(JSONArray current, JSONArray last){

        if(current != null){
            if(last == null){
                return false;
            }

            return current.toString().equals(last.toString());
        }

        return false;
    }

    public void onCancel(){
        isRunningBool = false;
        if(mySQLManager != null){
            mySQLManager.onClose();
        }
    }

    @Override
    public void run() {
        super.run();

        while (isRunningBool){

            // Counts every pass, failed connections included, while the success counter counts
            // only passes that connected; two failed passes followed by a good one report 3 and 1.
            currentQuerySQLTotal++;
            try{

                if(!mySQLManager.isSQLRunning() && !mySQLManager.connectionMySQL(mySQLIp)){
                    Thread.sleep(3000);
                    // query the menu as soon as the connection is back
                    currentCount = CURRENT_COUNT_MAX;
                    continue;
                }

                currentQuerySQLSuccess ++;
                JSONArray orderJsonArray = mySQLManager.queryOrderFood();

                if(!isEqual(orderJsonArray, cacheFoodArray)){
                    if(listener != null){
                        listener.onOrderFoodList(orderJsonArray);
                        // The cache only advances when a listener is set, so with no listener
                        // every pass counts as changed.
                        cacheFoodArray = new JSONArray(orderJsonArray.toString());
                        listener.onSQLStatusStatistics(currentQuerySQLTotal, currentQuerySQLSuccess);
                        currentQuerySQLSuccess = 0;
                        currentQuerySQLTotal = 0;
                    }
                }

                Thread.sleep(1000);

                if(currentCount >= CURRENT_COUNT_MAX){
                    currentCount = 0;
                    JSONArray menuJsonArray = mySQLManager.queryMenuSQL();
                    if(!isEqual(menuJsonArray, cacheMenuArray)){
                        if(listener != null){
                            listener.onMenuFoodList(menuJsonArray);
                            cacheMenuArray = new JSONArray(menuJsonArray.toString());
                            listener.onSQLStatusStatistics(currentQuerySQLTotal, currentQuerySQLSuccess);
                            currentQuerySQLSuccess = 0;
                            currentQuerySQLTotal = 0;
                        }
                    }
                }
                currentCount ++;


            }
            catch (InterruptedException ex){
                // An interruption, such as one during a sleep, or a JSON parse failure stops the
                // task for good instead of retrying.
                Logger.error("GetHLLSQLTask", ex.getMessage());
                onCancel();
            }
            catch (JSONException ex){
                Logger.error("GetHLLSQLTask", ex.getMessage());
                onCancel();
            }

        }

    }

    public void setListener(OnHLLSQLDataListener listener) {
        this.listener = listener;
    }
}
