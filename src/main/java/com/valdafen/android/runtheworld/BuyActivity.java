/*
 * Lists in-app products and the user's purchases from the Play in-app billing service. onCreate
 * binds to the service; only when the connection arrives does getItemList load product details and
 * owned purchases into itemList and attach ItemAdapter to the list view, so the list stays empty
 * until then. Purchases are merged into the product entries they match, and onDestroy unbinds only
 * if a connection was made.
 */
package com.valdafen.android.runtheworld;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.valdafen.android.runtheworld.bo.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends AppCompatActivity {
    private Context context;

    private ListView listView1;
    private Button button1;
    /**
     * Filled by getItemList and handed by reference to ItemAdapter; one entry per product, with
     * purchase data copied in when the product is owned.
     */
    private List<Item> itemList = new ArrayList<>();
    private IInAppBillingService mService;

    private ServiceConnection mServiceConn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        context = this;
        button1 = (Button) findViewById(R.id.button5);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        listView1 = (ListView) findViewById(R.id.ListBox1);

        // These callbacks run once the bind completes; mService is null before the connection and
        // after a disconnection, and getItemList depends on it being set.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                getItemList();

                listView1.setAdapter(new ItemAdapter(context,
                        itemList));

            }
        };

        // Setting the store package limits the bind intent to that package's billing service, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is non-null only after onServiceConnected, so unbinding is skipped when the
        // connection never arrived.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Fills itemList in two passes over the billing service: first product details, then every
     * page of owned purchases, merging each purchase into its product. A remote or JSON error
     * outside the inner loop ends the whole fetch with a toast, keeping whatever was already
     * added.
     */
    private void getItemList() {

        Bundle querySkus = new Bundle();
        String continueToken = null;
        try {
            // Billing API version 3, product type inapp; querySkus is passed as an empty bundle.
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            // A response code of 0 is success; on any other code the details pass adds nothing and
            // the purchase pass still runs.
            if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");


                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    // Each DETAILS_LIST entry is a JSON string; only productId and price are
                    // passed to Item.
                    itemList.add(new Item(object.getString("productId"), object.getString("price")));
                }
            }

            // purchases are returned in pages linked by a continuation token
            do {
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continueToken);


                if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Bundle.getString returns null when the token is absent, which ends the loop
                    // after this page.
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    try {
                        // The three lists are parallel: index i in each describes the same
                        // purchase.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            Item item = new Item(ownedSkus.get(i), signatureList.get(i),
                                    new JSONObject(purchaseDataList.get(i)));
                            // indexOf matches through Item.equals, so an owned product found in
                            // the details pass is updated in place rather than listed twice; a
                            // purchase with no matching details entry is appended.
                            int idx = itemList.indexOf(item);
                            if (idx == -1) {
                                itemList.add(item);
                            } else {
                                itemList.get(idx).purchasedSignature = item.purchasedSignature;
                                itemList.get(idx).purchasedData = item.purchasedData;
                            }
                        }
                    } catch (Exception e) {

                    }

                } else {
                    // A failed page clears the token so the loop stops instead of repeating the
                    // same request.
                    continueToken = null;
                }

            } while (continueToken != null);

        } catch (RemoteException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Shows each Item as a row; it keeps the activity's list by reference rather than a copy.
     */
    public class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        Context context;
        List<Item> itemList;

        int[] imageId;

        public ItemAdapter(Context context, List<Item> itemList) {
            this.context = context;
            this.itemList = itemList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Item; callers wanting the item must
            // index the list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            TextView productId;
            TextView name;
            TextView description;
            TextView data;
            TextView signature;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = new Holder();
            View rowView;

            rowView = inflater.inflate(R.layout.row_item, null);
            holder.productId = (TextView) rowView.findViewById(R.id.twProductId);
            holder.name = (TextView) rowView.findViewById(R.id.twName);
            holder.description = (TextView) rowView.findViewById(R.id.twDescription);

            holder.data = (TextView) rowView.findViewById(R.id.twData);
            holder.signature = (TextView) rowView.findViewById(R.id.twSignature);
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is final, so each row's click handler keeps the index it was built
                    // for.
                    Toast.makeText(context, "You Clicked "+ itemList.get(position).productId, Toast.LENGTH_LONG).show();
                }
            });

            holder.productId.setText(itemList.get(position).productId);
            holder.name.setText(itemList.get(position).name);
            holder.description.setText(itemList.get(position).description);

            // Purchase time and signature are filled only when purchasedData yields purchaseTime;
            // a JSONException leaves those two fields blank.
            try {
                holder.data.setText(itemList.get(position).purchasedData.getString("purchaseTime"));
                holder.signature.setText(itemList.get(position).purchasedSignature);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }

    }
}
