/*
 * Lets the user type a mobile or serial number, or pick one from the phone's contacts, then builds
 * an "srcmob" command with the saved PIN and asks for confirmation with the PIN masked. A proceed
 * click leads to confirmCommand, then doRequest, whose background thread sends an HTTP GET and
 * hands the reply to a Handler. The Handler parses the reply into text records and shows them
 * through getTransactionInfoDialog and TansAdapter. The static Apputils mobile number and PIN are
 * set in onCreateView and read by the later steps, so the view must be created before any request
 * is sent.
 */
package com.veltaria.shoprecharge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentCrtUser extends SherlockFragment {
	private View rootView;
	private Context contfrgcrt;
	/**
	 * Parallel lists rebuilt each time the contact picker opens; nameListc is the backing list of
	 * adapterc, so the search filter and the sort act on it.
	 */
	private List<ContactBean> listc = new ArrayList<ContactBean>();
	private List<String> nameListc = new ArrayList<String>();
	private ArrayAdapter<String> adapterc;
	/**
	 * Scratch strings for the picked contact row; they carry the number between the steps of the
	 * item-click handler.
	 */
	private String fetchednumberc = "";
	private String cnumberc = "";
	private TextView textnews;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_crtuser, container,
				false);			
		// This context is used for every later dialog, toast, inflater and contact query in the
		// fragment.
		contfrgcrt=container.getContext();
		Apputils.pagepos=15;
		textnews = (TextView) rootView.findViewById(R.id.textnews);
		SharedPreferences sharedPrefsdd = PreferenceManager.getDefaultSharedPreferences(contfrgcrt);
		// The saved credentials are copied into shared static fields here, with an empty default
		// when missing. With an empty PIN, the mask built later is also empty and the masked text
		// shows the bare command.
		Apputils.RECHARGE_REQUEST_MOBILENO=sharedPrefsdd.getString("userid", "");
		Apputils.RECHARGE_REQUEST_PIN=sharedPrefsdd.getString("password", "");
		
		textnews.setVisibility(View.VISIBLE);
		// setSelected(true) is what lets the marquee scroll without focus; a repeat limit of -1
		// scrolls forever.
		textnews.setSelected(true);
		textnews.setSingleLine(true);
		textnews.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textnews.setMarqueeRepeatLimit(-1 );
		textnews.setHorizontallyScrolling(true);
		textnews.setFocusableInTouchMode(true);

String news = sharedPrefsdd.getString("newsmsg", "");
// The news is stored as HTML markup; the empty default shows nothing.
textnews.setText(Html.fromHtml(news));	
	
		final EditText crtedtmobile = (EditText) rootView
				.findViewById(R.id.crtedtmobile);
		Button crtbtnphbook = (Button) rootView.findViewById(R.id.crtbtnphbook);
		Button crtbtnproceed = (Button) rootView.findViewById(R.id.crtbtnproceed);
		crtedtmobile.setFilters(new InputFilter[] { new InputFilterMinMaxLength(0, 16) });
		
		
		crtbtnphbook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FetchFromContact(crtedtmobile);
			}
		});

		crtbtnproceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				String crtmob = crtedtmobile.getText().toString().trim();
				// Any trimmed text of three or more characters passes, so "98" is rejected and
				// "abc" is accepted.
				if (crtmob.length() <= 2) {
					crtedtmobile.setError("Invalid Mobile/Sr No.");
				} else {
					// The command is three space-separated words, e.g. "srcmob 9876543210 1234".
					String comm = "srcmob " + crtmob + " " + Apputils.RECHARGE_REQUEST_PIN;
					confirmCommand(comm);
					// The field is cleared as soon as the dialog opens, so Cancel leaves the input
					// empty.
					crtedtmobile.setText("");
				}	
			}	
		});
		return rootView;
	}
	/**
	 * Shows a non-cancellable dialog with the command text; OK sends the command through doRequest
	 * and Cancel only dismisses.
	 */
	protected void confirmCommand(final String comm) {
		final Dialog dialog = new Dialog(contfrgcrt);
		Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.customdialog);
		window.setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView textView = (TextView) dialog.findViewById(R.id.textViewtitle1);
		textView.setText("Confirm Details");
		final TextView textmsg = (TextView) dialog.findViewById(R.id.textViewmsg1);
String maskedPw = "";
// One asterisk per PIN character, e.g. PIN "1234" gives "****".
for(int j=0;j<Apputils.RECHARGE_REQUEST_PIN.length();j++){
	maskedPw = maskedPw + "*";
}
String msg = comm;
// Matching with a leading space targets the PIN as a separate word, so "srcmob 555 1234" is shown
// as "srcmob 555 ****".
msg = msg.replace(" " + Apputils.RECHARGE_REQUEST_PIN, " " +maskedPw);
textmsg.setText(msg);
		dialog.setCancelable(false);
		Button buttonOK = (Button) dialog.findViewById(R.id.BTN_OK1);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// doRequest only shows the progress dialog and starts a thread, so this catch sees
				// setup failures only. Network errors are handled inside the thread, and the
				// dialog is dismissed before any reply arrives.
				try {
					doRequest(comm);
				} catch (Exception e) {
					e.printStackTrace();
						Toast.makeText(contfrgcrt,
								"Error in sending request.",
								Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		});
		Button buttonCancel = (Button) dialog.findViewById(R.id.BTN_CANCEL1);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();	
	}
	
	/**
	 * Shows a progress dialog and runs the request on a new thread. The thread pauses about 300 ms
	 * in 100 ms steps, stopping early if interrupted. It then performs the GET and posts the
	 * reply, or null, to messageHandler as what=2 under the key "text".
	 */
	private void doRequest(String msg) throws Exception {
		final ProgressDialog progressDialog = ProgressDialog.show(contfrgcrt, "Sending Request!!!", "Please Wait...");
		final String sms = msg;
		final Thread requestThread = new Thread() {
			public void run() {
				int wait = 0;
				while (wait < 3*100) {
					try {
						sleep(100);
						wait += 100;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;					                 
					}
				}
				Message msg = Message.obtain();
				msg.what = 2;
				Bundle b = new Bundle();
				String URL = "http://api.example/ReCharge/APIs.aspx?";
				String parameter = "Mob=<mobile_number>&message=<message>&source=ANDROID";
				// Only the command is URL-encoded; the stored mobile number is inserted as it
				// stands.
				parameter = parameter.replaceAll("<message>", URLEncoder.encode(sms));
				parameter = parameter.replaceAll("<mobile_number>", Apputils.RECHARGE_REQUEST_MOBILENO);
				String response = null;
				try {
					// On any exception the response stays null, which the handler turns into an
					// error toast.
					response = CustomHttpClient.executeHttpGet(URL + parameter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				b.putString("text", response);
				msg.setData(b);
				messageHandler.sendMessage(msg);               
			}
			// This field initializer runs when the Thread object is constructed on the calling UI
			// thread. The Handler therefore binds to the main looper, and handleMessage can touch
			// dialogs and toasts.
			private Handler messageHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 2:
						String res = msg.getData().getString("text");
						System.out.println("res=" + res);
						List<String> detaillist = new ArrayList<String>();		
						List<String> rechidlist = new ArrayList<String>();							
						if (res != null) {
							// A reply without "<br>" yields no records, and the info dialog then
							// opens with an empty list.
							if (res.indexOf("<br>") >= 0) {
								// The limit of -1 keeps trailing empty pieces. The loop skips the
								// last piece, i.e. whatever follows the final "<br>".
								String[] trnxArr = res.split("<br>", -1);
								for (int i = 0; i < trnxArr.length-1; i++) {
									trnxArr[i] = trnxArr[i].replaceAll("<br>", "");
									// Commas are stripped from the whole record, so "1,000"
									// becomes "1000".
									trnxArr[i] = trnxArr[i].replaceAll(",", "");
									StringBuilder sb = new StringBuilder();									
									sb.append("( " + (i+1) + " )\n");
									// Fields are separated by "*". At least six fields are
									// required, or the record is dropped; fields 6 to 8 are
									// optional. For example, "Status:ok*T1*98765*op*100*10*90"
									// becomes "( 1 )" followed by "Status : OK", "Txn ID : T1" and
									// so on up to "Closing Bal : 90".
									String[] txnItemsArr = trnxArr[i].split("\\*");
									 if (txnItemsArr.length > 5) {
										 // The status is the text after the first colon of field
										 // 0, uppercased; without a colon the whole field is used.
										 String st = txnItemsArr[0].substring(txnItemsArr[0].indexOf(":")+1, txnItemsArr[0].length()).toUpperCase().trim();										
										sb.append("Status : " + st);
										sb.append("\nTxn ID : " + txnItemsArr[1].trim());
										sb.append("\nMobile : " + txnItemsArr[2].trim());
										sb.append("\nOperator : " + txnItemsArr[3].trim().toUpperCase());
										sb.append("\nOpening Bal : " + txnItemsArr[4].trim());
										sb.append("\nAmount : " + txnItemsArr[5].trim());
										if (txnItemsArr.length > 6) {
											sb.append("\nClosing Bal : " + txnItemsArr[6].trim());
										}
										if (txnItemsArr.length > 7) {
											sb.append("\nCommission : " + txnItemsArr[7].trim());
										}
										if (txnItemsArr.length > 8) {
											sb.append("\nDate-Time:" + txnItemsArr[8].trim());
										}
										
										rechidlist.add(txnItemsArr[1]);
										detaillist.add(sb.toString());
									}
								}
							}
						} else {
							Toast.makeText(contfrgcrt, "Error in sending request.", Toast.LENGTH_LONG).show();
						}							
						// This runs even after the null-reply toast, so an empty info dialog also
						// appears in that case.
						getTransactionInfoDialog(rechidlist, detaillist);						
						progressDialog.dismiss();	
					}
				}
			};
		};
		requestThread.start();
	}
	
	/**
	 * Lists each prepared record text in a non-cancellable dialog; OK and Cancel both just dismiss
	 * it.
	 */
	private void getTransactionInfoDialog(List<String> rchgid, List<String> detaillist) {
		final Dialog dialog = new Dialog(contfrgcrt);
		Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.complistdialog);
		window.setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView textView = (TextView) dialog.findViewById(R.id.textViewtitle1);
		textView.setText("Info");
		final ListView listmsg = (ListView) dialog.findViewById(R.id.lvtransaction123);	
		TansAdapter adapter = new TansAdapter(contfrgcrt, detaillist);
		listmsg.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		dialog.setCancelable(false);
		Button buttonOK = (Button) dialog.findViewById(R.id.BTN_OK123);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {					
				dialog.dismiss();
			}
		});
		Button buttonCancel = (Button) dialog.findViewById(R.id.BTN_CANCEL123);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();	
	}
	/**
	 * Opens a full-screen, searchable list of every phone entry. A tap writes the chosen number
	 * into edt. The method returns cnumberc as soon as the dialog is shown, so the value returned
	 * is whatever an earlier pick left.
	 */
	public String FetchFromContact(final EditText edt) {
		final Dialog viewDialog = new Dialog(contfrgcrt);
		viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) contfrgcrt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.contactsearch, null);
		viewDialog.setContentView(dialogView);
		viewDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		viewDialog.show();
        ListView listView = (ListView) dialogView.findViewById(R.id.ListView01);
	    listc.clear();
	    nameListc.clear();
	    // The query returns one row per phone number, so a contact with two numbers appears twice.
	    Cursor cursor = contfrgcrt.getContentResolver().query(Phone.CONTENT_URI,null,null,null,null);
	    while (cursor.moveToNext()) {
	        String name=cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
	        String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
	        ContactBean contactBean=new ContactBean();
	        contactBean.setName(name);
	        contactBean.setPhoneNo(phone);
	
	        listc.add(contactBean);
	        // The row text is "name\nphone", and the click handler relies on that newline to split
	        // off the number.
	        nameListc.add(name+"\n"+phone);
	
	    }
	   cursor.close();
       adapterc =new ArrayAdapter<String>(contfrgcrt,R.layout.contactrow,nameListc) ;
       
       
        //***Set Adapter to ListView***
        listView.setAdapter(adapterc);
        
        //***Text Filter for ListView***
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            	cnumberc = ((TextView) view).getText().toString();
            	// The display name is dropped by cutting at the first newline; then the number is
            	// trimmed, reduced to digits and cut to its last 10 digits. For example, "Ann\n+91
            	// 98765-43210" gives "919876543210", then "9876543210".
            	cnumberc=cnumberc.substring(cnumberc.indexOf("\n"));            	
            	fetchednumberc = cnumberc;
            	fetchednumberc = fetchednumberc.trim();
            	fetchednumberc = SplRemoverInt(fetchednumberc);
            	viewDialog.dismiss();
            	if(fetchednumberc.length() >10)
            	{
            		fetchednumberc = fetchednumberc.substring(fetchednumberc.length() - 10);
            	}
            	edt.setText(fetchednumberc,TextView.BufferType.EDITABLE);			
            	fetchednumberc="";
            }
        });


        //*** Search Box for ListView
        EditText inputSearch = (EditText) dialogView.findViewById(R.id.EditText01);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                adapterc.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        
        // Sorting happens after the adapter is built, so notifyDataSetChanged is needed to redraw.
        // nameListc sorts by its whole "name\nphone" text.
        if(listc != null && listc.size() != 0)
        {
       Collections.sort(listc, new Comparator<ContactBean>() {

    @Override
    public int compare(ContactBean contactBean1, ContactBean contactBean2) {
        return contactBean1.getName().compareTo(contactBean2.getName());
    }
});
       Collections.sort(nameListc);
       adapterc.notifyDataSetChanged();
        }
return cnumberc;
		
	}
	
	 public String SplRemoverInt(String s)
	   {
	       // Removes every non-digit, e.g. "+1 (555) 010" gives "1555010".
	       return s.replaceAll("[^\\d]", "");
	   }
	/**
	 * Shows one TextView row per string in detailList; getItem returns the position, not the
	 * string.
	 */
	public class TansAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ViewHolder holder;
		private Context context;
		private List<String> detailList;
		public TansAdapter(Context homeScreenActivity, List<String> detaillist) {
			context = homeScreenActivity;
			detailList = detaillist;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public class ViewHolder {
			public TextView row00;
		}

		@Override
		public int getCount() {
			return detailList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflate and lookup happen only for new rows; recycled rows bring their
			// ViewHolder back through the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.crdrrow, parent, false);
				holder = new ViewHolder();
				holder.row00 = (TextView) convertView.findViewById(R.id.spinnerTarget56);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.row00.setText(detailList.get(position));
			return convertView;
		}
	}
}
