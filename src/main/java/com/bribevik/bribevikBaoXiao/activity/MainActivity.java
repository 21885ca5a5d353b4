/*
 * Hosts the app's web page in the base WebView and exposes native features to the page's script
 * through a bridge registered in initViews: image and document picking with upload, phone
 * contacts, sharing, SMS and email, file download and management, and logout. Results go back to
 * the page as loadUrl("javascript:...") calls, some sent straight from callbacks and some through
 * contactsHandler and updateHandler, which carry work from background threads to the main thread.
 * Bridge methods store picking state (uploadType, userId, multiSelect, counts) in fields before a
 * picker starts, and onActivityResult and uploadFile read it later, so the bridge call must come
 * first. onCreate starts a background check of a remote XML version; a newer one leads to a
 * dialog, an APK download, a package and signature match, and the installer. Permission request
 * codes are shared with onRequestPermissionsResult and onActivityResult, which re-run the
 * interrupted action.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.chinese.pinyin.util.PinyinConverter;
import com.bribevik.bribevikBaoXiao.R;
import com.bribevik.bribevikBaoXiao.callback.ConfirmCallback;
import com.bribevik.bribevikBaoXiao.callback.NavigationCallback;
import com.bribevik.bribevikBaoXiao.callback.SimpleCallback;
import com.bribevik.bribevikBaoXiao.callback.WebJsBridge;
import com.bribevik.bribevikBaoXiao.util.AppUtils;
import com.bribevik.bribevikBaoXiao.util.BitmapUtils;
import com.bribevik.bribevikBaoXiao.util.CacheCleaner;
import com.bribevik.bribevikBaoXiao.util.Constants;
import com.bribevik.bribevikBaoXiao.util.FileUtils;
import com.bribevik.bribevikBaoXiao.util.GsonUtils;
import com.bribevik.bribevikBaoXiao.bean.ContactBean;
import com.bribevik.bribevikBaoXiao.bean.UpdateInfo;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Comparator;
import java.util.List;

import droidninja.filepicker.FilePickerBuilder;
import me.nereo.multi_image_selector.MultiImageSelector;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends WebViewActivity
{
	// 无需请求码
	private static final int REQUEST_CODE_NONE = 0x000;
	// 返回码, 默认
	private static final int RESULT_CODE_DEFAULT = 0x0000;
	private static final int STATE_ONE = 0x0001;
	private static final int STATE_TWO = 0x0002;
	private static final int STATE_THREE = 0x0003;
	private static final int STATE_FOUR = 0x0004;
	// 裁剪图片
	private static final int REQUEST_CROP_IMAGE = 0x0005;
	// 请求打开的文件
	private static final int REQUEST_OPEN_FILE = 0x0006;
	// log tag
	public static final String TAG = "MainActivity";
	// 从相册选择
	private static final int REQUEST_PICK_IMAGE = 2;
	// 上次按返回键的时间
	private long lastBackPressTime = 0;
	// 上传文件类型
	private String uploadType = "";
	// 底部按钮控制
	private String toolbarText = "";
	/**
	 * Message codes handled by updateHandler's switch; they only need to differ from each other
	 * within that handler.
	 */
	private final int MSG_UPDATE_INFO_FAILED = 7;// 获取更新信息失败
	private final int MSG_DOWNLOAD_FAILED = 8;// 下载apk失败
	private final int MSG_SHOW_UPDATE_DIALOG = 9;// 显示更新提示框
	private final int MSG_REFRESH_PAGE = 10;// 刷新页面
	private final int MSG_CLEAR_CACHE = 11;//清除缓存

	// 获取手机联系人
	private Handler contactsHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Only loadContacts sends what == 0, with a JSON array string in obj; it is put into
			// the call unquoted, so the page receives a JS array literal. The handler is created
			// with the activity on the main thread, which WebView calls require.
			if (msg.what == 0)
			{
				// 调用页面中的方法，把获取到的手机联系人的数据串丢过去
				webView.loadUrl("javascript:setPhoneContacts(" + msg.obj + ")");
			}
		}
	};
	/**
	 * Passed to every ShareAction built in share2; each outcome shows a toast with the platform
	 * name from getPlatformName, which is empty for platforms it does not map.
	 */
	private UMShareListener shareListener = new UMShareListener()
	{
		@Override
		public void onResult(SHARE_MEDIA platform)
		{
			Log.d("plat", "platform" + platform);
			Toast.makeText(MainActivity.this, getPlatformName(platform) + " 分享成功啦", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t)
		{
			Toast.makeText(MainActivity.this, getPlatformName(platform) + " 分享失败啦", Toast.LENGTH_SHORT).show();
			if (t != null)
			{
				Log.d("throw", "throw:" + t.getMessage());
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform)
		{
			Toast.makeText(MainActivity.this, getPlatformName(platform) + " 分享取消了", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		// The check runs on its own thread so the network request does not block creation; its
		// outcome comes back as updateHandler messages.
		checkUpdate();
		// Registers the last user name as a push alias; onRetryLogin and exitToLogin2 remove the
		// same name with the same alias type, so the three calls must stay in step.
		PushAgent.getInstance(context).addAlias(AppUtils.getLastUserName(context), "qsg", new UTrack.ICallBack()
		{
			@Override
			public void onMessage(boolean isSuccess, String message)
			{
				Log.i("addAlias==", message);
			}
		});
	}

	/**
	 * 重新登录
	 */
	@Override
	public void onRetryLogin()
	{
		super.onRetryLogin();
		// Clearing the cache and setting the stored cookie to "" makes getUrl choose the
		// remember-me value the next time this activity starts.
		CacheCleaner.clearAllCache(getApplicationContext());
		AppUtils.setCookie(context, "");
		PushAgent.getInstance(context).removeAlias(AppUtils.getLastUserName(context), "qsg", new UTrack.ICallBack()
		{
			@Override
			public void onMessage(boolean isSuccess, String message)
			{
				Log.i("removeAlias==", message);
			}
		});
		startActivity(new Intent(MainActivity.this, LoginActivity.class));
		// Finishing here means that pressing back on the login screen does not return to the
		// logged-out page.
		finish();
	}

	@Override
	public String getUrl()
	{
		// 调用base方法加载开机图片
		AppUtils.loadStartPicture(context, new ConfirmCallback()
		{
			@Override
			public void onConfirm()
			{
			}

			@Override
			public void onCancel()
			{
			}
		}, adImagePath);
		// An empty stored cookie selects the value from getRememberMe; otherwise a server URL S
		// gives S + "/app/bx/index.do".
		return "".equals(AppUtils.getCookie(context)) ? AppUtils.getRememberMe(context) : AppUtils.getServerUrl(context) + "/app/bx/index.do";
	}

	@Override
	public void onKeyboardVisibilityChanged(String toolbarStr)
	{
		Log.i("tooBarStr===", toolbarText);
		// Nothing is sent until the page has set a non-empty toolbarText through setBottomButton;
		// both strings are wrapped in single quotes so the page receives them as string arguments.
		if (!toolbarText.equals(""))
		{
			webView.loadUrl("javascript:hiddenBottomBtn(" + "'" + toolbarStr + "'" + ", " + "'" + toolbarText + "'" + ")");
		}
	}

	/**
	 * 注册供页面调用的js接口
	 */
	@Override
	public void initViews()
	{
		// Every JsCallback method below runs when page script calls the bridge exposed under the
		// name "myInterfaceName".
		webView.addJavascriptInterface(new WebJsBridge(this, new WebJsBridge.JsCallback()
		{
			/**
			 * 选择图片，带参数
			 */
			@Override
			public void selectImage2(boolean multiSelect, String maxCount, String userId, String uploadType)
			{
				// The parameters are kept in fields because the picked images arrive later in
				// onActivityResult, which reads uploadType and userId; maxCount stays a string
				// until pickImages parses it.
				MainActivity.this.multiSelect = multiSelect;
				MainActivity.this.userId = userId;
				MainActivity.this.uploadType = uploadType;
				MainActivity.this.maxSelectCount = maxCount;
				pickImages();
			}

			/**
			 * 后退按钮
			 */
			@Override
			public void onExit()
			{
				// Double press to exit, using the key state kept by the base. Example: with
				// lastBackPressTime 0, a press at 10000 ms gives 10000 > 2000, so a toast is shown
				// and 10000 is stored; a press at 11500 ms gives 1500, so the activity finishes;
				// at 12500 ms it gives 2500 and the toast appears again.
				if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (System.currentTimeMillis() - lastBackPressTime > 2000)
					{
						Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_LONG).show();
						lastBackPressTime = System.currentTimeMillis();
					} else
					{
						finish();
					}
				}
			}

			/**
			 * webView里面的分享
			 */
			@Override
			public void share2(String platform, String title, String describe, String url)
			{
				// Maps the page's platform string to a share target; any other string leaves null,
				// and then nothing is shared and no toast is shown.
				SHARE_MEDIA shareMedia = null;
				if ("WEIXIN".equals(platform))
				{
					shareMedia = SHARE_MEDIA.WEIXIN;
				} else if ("WEIXIN_CIRCLE".equals(platform))
				{
					shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
				} else if ("SMS".equals(platform))
				{
					shareMedia = SHARE_MEDIA.SMS;
				} else if ("EMAIL".equals(platform))
				{
					shareMedia = SHARE_MEDIA.EMAIL;
				}
				if (shareMedia != null)
				{
					// Each share sends the app logo as its image, with the page's text, title and
					// target URL.
					UMImage image = new UMImage(MainActivity.this, R.mipmap.bx_logo_new);
					new ShareAction(MainActivity.this).setPlatform(shareMedia).withText(describe).withMedia(image).withTargetUrl(url).withTitle(title).setCallback(shareListener).share();
				}
			}

			/**
			 * 复制
			 */
			@Override
			public void copyToClipboard(String str)
			{
				// 设置剪贴板的内容
				ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setText(str);
			}

			/**
			 * 发送信息
			 */
			@Override
			public void sendSms2(String phoneNum, String content)
			{
				sendSms(phoneNum, content);
			}

			/**
			 * webView从手机联系人那里获取数据
			 */
			@Override
			public void pickPhoneContacts()
			{
				// 得到手机通讯录联系人信息
				ContentResolver resolver = context.getContentResolver();
				// Queries phone data rows, one per number, so a contact with two numbers appears
				// twice; the cursor comes back in ContactQueryHandler.onQueryComplete.
				Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				// 创建异步查询通讯录
				ContactQueryHandler queryHandler = new ContactQueryHandler(resolver);
				queryHandler.startQuery(0, null, phoneUri, CONTACT_PROJECTION, null, null, null);
			}

			/**
			 * 发送email
			 */
			@Override
			public void sendEmail2(String emailaddr, String emailtitle, String emailContent, boolean isAttachment)
			{
				Intent email = new Intent(Intent.ACTION_SEND);
				// 设置email地址
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailaddr});
				email.putExtra(Intent.EXTRA_SUBJECT, emailtitle);  //设置email的主题
				email.putExtra(Intent.EXTRA_TEXT, emailContent);   //设置email的内容
				if (isAttachment)
				{
					// 可选方法，设置email添加附件
					Resources resources = context.getResources();
					// Builds an android.resource URI from the logo's package, type and entry
					// names, so the attachment points at the packaged image itself.
					Uri uri = Uri.parse("android.resource://" + resources.getResourcePackageName(R.mipmap.bx_logo_new) + "/" + resources.getResourceTypeName(R.mipmap.bx_logo_new) + "/" + resources.getResourceEntryName(R.mipmap.bx_logo_new));
					email.putExtra(Intent.EXTRA_STREAM, uri);
					email.setType("image/*");
				}
				// 设置email的类型
				email.setType("message/rfc822");
				startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
			}

			/**
			 * app文件上传，带参数
			 */
			@Override
			public void selectFile2(String maxCount, String userId, String uploadType)
			{
				// As in selectImage2, the fields must be set before the picker starts;
				// onActivityResult and uploadFile read them.
				MainActivity.this.userId = userId;
				MainActivity.this.uploadType = uploadType;
				MainActivity.this.maxDocCount = maxCount;
				pickDocuments();
			}

			/**
			 * 隐藏底部按钮的回调
			 */
			@Override
			public void setBottomButton(String toolbarStr)
			{
				// The stored text is sent back to the page on keyboard visibility changes; until
				// it is set non-empty, those changes are ignored.
				toolbarText = toolbarStr;
			}

			/**
			 * 退出到登录页
			 */
			@Override
			public void exitToLogin2(String flag)
			{
				// Runs the same logout steps as onRetryLogin: caches, cookie and push alias are
				// cleared before the login screen opens.
				CacheCleaner.clearAllCache(getApplicationContext());
				AppUtils.setCookie(context, "");
				PushAgent.getInstance(context).removeAlias(AppUtils.getLastUserName(context), "qsg", new UTrack.ICallBack()
				{
					@Override
					public void onMessage(boolean isSuccess, String message)
					{
						Log.i("removeAlias==", message);
					}
				});
				Intent intent = "0".equals(flag) ? new Intent(MainActivity.this, LoginActivity.class) : new Intent(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}

			/**
			 * 下载文件
			 */
			@Override
			public void downloadFile2(String fileUrl)
			{
				// fileUrl is a server-relative path that must contain a separator, or substring(0,
				// -1) throws. It is split at the last separator, only the file name is
				// URL-encoded, and the parts are joined again; for example, a name "a b.pdf"
				// becomes "a+b.pdf".
				String urlPath = fileUrl.substring(0, fileUrl.lastIndexOf(File.separator));
				final String fileName = FileUtils.getFileNameFromPath(fileUrl);
				final String localFilePath = downloadPath + fileName;
				final File localFile = new File(localFilePath);
				// A local file with the same name is opened as it is, so a newer server copy with
				// that name is not fetched.
				if (localFile.exists())
				{
					// 文件存在直接打开，不必再次下载
					openDownloadFile2(fileName);
				} else
				{
					try
					{
						// UTF-8 is always supported on Java platforms, so the empty catch is not
						// expected to run.
						urlPath = urlPath + "/" + URLEncoder.encode(fileName, "utf-8");
					} catch (Exception e)
					{

					}
					// The full URL is the server URL plus the encoded path; success opens the
					// saved file and failure shows a toast, with progressBar passed along for
					// progress.
					AppUtils.downloadFile(context, AppUtils.getServerUrl(context) + urlPath, localFilePath, new NavigationCallback()
					{
						@Override
						public void onPrimaryAction()
						{
							openDownloadFile2(fileName);
						}

						@Override
						public void onSecondaryAction()
						{
							AppUtils.showToast(context, "下载失败");
						}
					}, progressBar);
				}
			}

			/**
			 * 查看已下载文件
			 */
			@Override
			public String getDownloadFile2()
			{
				// When the permission is missing, it is requested and the listing is still
				// returned at once; after a grant, onRequestPermissionsResult reloads the page so
				// that it asks again.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					MainActivity.this.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
							getString(R.string.mis_permission_rationale), REQUEST_PERMISSION_DOWNLOADS, new SimpleCallback()
					{
						@Override
						public void onInvoke()
						{

						}
					});
				}
				return FileUtils.listFileInfos(downloadPath);
			}

			/**
			 * 删除下载文件
			 */
			@Override
			public String deleteDownloadFile2(String fileNameStr)
			{
				// Returns "1" or "0" as strings so the page can test the result directly.
				String filePath = downloadPath + fileNameStr;
				if (FileUtils.deleteFile(filePath))
				{
					AppUtils.showToast(context, "文件：" + fileNameStr + "删除成功");
					return "1";
				} else
				{
					AppUtils.showToast(context, "文件：" + fileNameStr + "删除失败");
					return "0";
				}
			}

			/**
			 * 打开已下载文件
			 */
			@Override
			public void openDownloadFile2(String fileNameStr)
			{
				File file = new File(downloadPath + fileNameStr);
				Intent openIntent = new Intent();
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openIntent.setAction(Intent.ACTION_VIEW);
				String type = FileUtils.getMimeType(file);
				Uri data = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					data = BitmapUtils.getUriForFile(context, file);
				} else
				{
					data = Uri.fromFile(file);
				}
				if (data != null)
				{
					openIntent.setDataAndType(data, type);
				} else
				{
					AppUtils.showToast(context, "权限配置有误");
				}
				try
				{
					// The catch covers the case where no installed app handles the file's MIME
					// type.
					startActivityForResult(openIntent, REQUEST_OPEN_FILE);
				} catch (Exception e)
				{
					AppUtils.showToast(context, "无应用可打开此文件");
				}
			}

			/**
			 * 获取服务器地址
			 */
			@Override
			public String getBaseUrl2()
			{
				return AppUtils.getServerUrl(context);
			}

			@Override
			public String getDeviceToken2()
			{
				return Constants.currentUrl;
			}

			@Override
			public void triggerMsgClick2()
			{
				// Posting to updateHandler makes handlePendingMessage run from the main thread's
				// message queue, the same method onResume calls.
				Message message = new Message();
				message.what = MSG_REFRESH_PAGE;
				updateHandler.sendMessage(message);
			}

			@Override
			public String getWhichApp2()
			{
				// Fixed identifier the page uses to tell which app is hosting it.
				return "bx";
			}
		}), "myInterfaceName");
	}

	/**
	 * 将联系人的相关信息通讯录方面添加到集合中
	 */
	private void loadContacts(final Cursor cursor, final ContentResolver contentResolver)
	{
		// Reading every row and converting names to pinyin runs on a new thread; the JSON is
		// posted to contactsHandler because loadUrl must run on the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String contactList = buildContactList(cursor, contentResolver);
				Message msg = Message.obtain();
				// 将消息放到消息队列里面去
				msg.obj = contactList;
				msg.what = 0;
				contactsHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 构建联系人列表，处理联系人的数据
	 */
	private String buildContactList(Cursor cursor, ContentResolver contentResolver)
	{
		// Column indexes follow CONTACT_PROJECTION: 0 name, 1 number, 2 photo id, 3 contact id. A
		// null cursor yields an empty list.
		List<ContactBean> contactBeanList = new ArrayList<ContactBean>();
		ContactBean contactBean = null;
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				// Rows without a number are skipped before the name is read.
				String phoneNum = cursor.getString(1);
				if (TextUtils.isEmpty(phoneNum))
				{
					// 手机联系方式为空，什么都不做
					continue;
				}
				// The name must be non-empty, because its first character goes to PinyinConverter
				// and getIndexLetter; if the converter returns "zhang", the index letter is "Z".
				String contactName = cursor.getString(0);
				Long contactId = cursor.getLong(3);
				Long photoId = cursor.getLong(2);

				// 取联系人名字首字的拼音，得到索引字母
				String letter = getIndexLetter(PinyinConverter.toPinyin(contactName.charAt(0)));

				// 创建ContactBean对象，并添加到数组里面去
				contactBean = new ContactBean();
				// 去除中间的由空格或小"-"杠组成的这样的情形
				contactBean.setPhoneNum(phoneNum.replaceAll(" ", "").replaceAll("-", ""));
				// Spaces and hyphens are removed from the number, so "12 34-56" is stored as
				// "123456"; the icon is always left empty.
				contactBean.setUserIcon("");
				contactBean.setUserName(contactName);
				contactBean.setNamePrefix(letter);
				contactBeanList.add(contactBean);
			}
			// The cursor is closed here on the worker thread, so this method owns it once the
			// query is complete.
			cursor.close();
		}
		// 对获得的集合数组进行排序
		Collections.sort(contactBeanList, new Comparator<ContactBean>()
		{
			@Override
			public int compare(ContactBean contact1, ContactBean contact2)
			{
				return compareByPrefix(contact1, contact2);
			}

			public int compareByPrefix(ContactBean contact1, ContactBean contact2)
			{
				String letter1 = contact1.getNamePrefix();
				String letter2 = contact2.getNamePrefix();
				return letter1.compareTo(letter2);
			}
		});
		// 将集合contactBeanList中的信息转成json对象，然后丢给webView, 调用页面的方法
		return GsonUtils.toJson(contactBeanList);
	}

	/**
	 * 查询联系人时取的列
	 */
	private static final String[] CONTACT_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

	/**
	 * Hands the cursor from the asynchronous query, which may be null, to loadContacts along with
	 * the resolver it was built with.
	 */
	private final class ContactQueryHandler extends AsyncQueryHandler
	{
		private ContentResolver resolver;

		public ContactQueryHandler(ContentResolver resolver)
		{
			super(resolver);
			this.resolver = resolver;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			super.onQueryComplete(token, cookie, cursor);
			loadContacts(cursor, resolver);
		}
	}

	/**
	 * 发送短信
	 */
	protected void sendSms(String phoneNum, String content)
	{
		Log.i("Send SMS", "");
		// Opens the SMS app with the address and body filled in through the "address" and
		// "sms_body" extras; the user still sends the message.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("smsto:"));
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("address", phoneNum);
		smsIntent.putExtra("sms_body", content);
		try
		{
			startActivity(smsIntent);
			Log.i("Finished sending SMS...", "");
		} catch (ActivityNotFoundException ex)
		{
			// Reached when no installed app handles the SMS intent.
			Toast.makeText(MainActivity.this, "短信发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取联系人昵称的首字母
	 */
	private String getIndexLetter(String str)
	{
		// Keeps the first character, upper-cased, only when it is A to Z; otherwise it returns
		// "#". For example "zhang" gives "Z" and "123" gives "#". An empty string makes substring
		// throw.
		String indexStr = str.substring(0, 1).toUpperCase();
		return indexStr.matches("[A-Z]") ? indexStr : "#";
	}

	/**
	 * 获取分享平台名
	 */
	private String getPlatformName(SHARE_MEDIA platform)
	{
		// Covers only the four targets that share2 can choose; any other platform gets "", so the
		// toast shows just the message.
		String name = "";
		if (platform == SHARE_MEDIA.WEIXIN)
		{
			name = "微信";
		} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE)
		{
			name = "微信朋友圈";
		} else if (platform == SHARE_MEDIA.SMS)
		{
			name = "短信";
		} else if (platform == SHARE_MEDIA.EMAIL)
		{
			name = "邮件";
		}
		return name;
	}

	// 清除WebView缓存
	private void clearWebCache()
	{
		// Runs when updateHandler receives MSG_CLEAR_CACHE. LOAD_NO_CACHE is set first so later
		// loads do not refill the cache, then history, form data, cache files and all cookies are
		// cleared and the cookie store is synced.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
		// clear the cache
		webView.clearHistory();
		webView.clearFormData();
		webView.clearCache(true);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();//移除
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	// 选择文档上传
	private boolean multiSelect;
	private String maxDocCount;
	/**
	 * Requires READ_EXTERNAL_STORAGE; when it is missing, the request uses
	 * REQUEST_PERMISSION_PICK_FILE and a grant calls back into this method. maxDocCount must be a
	 * numeric string or parseInt throws, and the picked paths return under
	 * FilePickerBuilder.REQUEST_CODE_DOC.
	 */
	private void pickDocuments()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_PERMISSION_PICK_FILE, new SimpleCallback()
			{
				@Override
				public void onInvoke()
				{

				}
			});
		} else
		{
			FilePickerBuilder.getInstance().setMaxCount(Integer.parseInt(maxDocCount)).setSelectedFiles(new ArrayList<String>()).setActivityTheme(R.style.FILE_ACTIONBAR).pickDocument(this);
		}
	}

	private String maxSelectCount;
	private String userId;
	/**
	 * Same permission flow as pickDocuments, with REQUEST_PERMISSION_PICK_IMAGE. maxSelectCount is
	 * parsed only in multi mode, and results return under REQUEST_PICK_IMAGE as the
	 * "select_result" list.
	 */
	private void pickImages()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_PERMISSION_PICK_IMAGE, new SimpleCallback()
			{
				@Override
				public void onInvoke()
				{

				}
			});
		} else
		{
			MultiImageSelector selector = MultiImageSelector.create(this);
			if (multiSelect)
			{
				selector.multi();
				selector.count(Integer.parseInt(maxSelectCount)); // 最大选择数量
			}else{
				selector.single();
			}
			selector.origin(new ArrayList<String>());
			selector.start(this, REQUEST_PICK_IMAGE); // 请求码
		}
	}

	// 申请权限返回
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Each of these codes asks for one permission, so only grantResults[0] is checked, and the
		// array must not be empty. A denial shows the settings dialog; unknown codes go to the
		// base.
		if (requestCode == REQUEST_PERMISSION_DOWNLOADS)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// 页面重新加载时再取已下载文件列表
				webView.reload();
			} else
			{
				showPermissionSettingsDialog(requestCode);
			}
		} else if (requestCode == REQUEST_PERMISSION_UPDATE)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startDownload();
			} else
			{
				showPermissionSettingsDialog(requestCode);
			}
		} else if (requestCode == REQUEST_PERMISSION_PICK_IMAGE)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				pickImages();
			} else
			{
				showPermissionSettingsDialog(requestCode);
			}
		} else if (requestCode == REQUEST_PERMISSION_PICK_FILE)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				pickDocuments();
			} else
			{
				showPermissionSettingsDialog(requestCode);
			}
		} else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	// requestCode: 2.图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the share SDK so that it can finish a share and invoke
		// shareListener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE)
		{
			// 从相册选择图片
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					ArrayList<String> lstImg = data.getStringArrayListExtra("select_result");
					if (lstImg != null && lstImg.size() > 0)
					{
						// An avatar uses only the first image and crops it before upload; any
						// other upload type sends every selected path.
						if (uploadType.equals("uploadAvatar"))
						{
							File file = new File(lstImg.get(0));
							try
							{
								Uri uri = null;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
								{
									uri = BitmapUtils.getUriForFile(context, file);
								} else
								{
									uri = Uri.fromFile(file);
								}
								if (uri != null)
								{
									cropImage(uri);
								} else
								{
									AppUtils.showToast(context, "权限配置有误");
								}
							} catch (Exception e)
							{
								Log.i("裁剪图片===", e.toString());
							}
						} else
						{
							for (String imgPath : lstImg)
							{
								uploadFile(imgPath);
							}
						}
					}
				}
			}
		} else if (requestCode == REQUEST_CROP_IMAGE)
		{
			// 裁剪图片
			if (data != null)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					Bitmap bitmap = extras.getParcelable("data");
					File file = new File(uploadDir, userId + "_avatar.png");
					BitmapUtils.saveBitmap(file, bitmap);
					final String imgPath = file.getAbsolutePath();
					Log.i("头像上传路径====", imgPath);
					uploadFile(imgPath);
				}
			}
		} else if (requestCode == FilePickerBuilder.REQUEST_CODE_DOC)
		{
			// 文件上传
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					ArrayList<String> lstDoc = data.getStringArrayListExtra("SELECTED_DOCS");
					if (lstDoc != null && lstDoc.size() > 0)
					{
						for (String path : lstDoc)
						{
							uploadFile(path);
						}
					}
				}
			}

		} else if (requestCode == REQUEST_PERMISSION_UPDATE)
		{
			// 更新返回
			startDownload();
		} else if (requestCode == REQUEST_PERMISSION_PICK_IMAGE)
		{
			// 上传返回
			pickImages();

		} else if (requestCode == REQUEST_PERMISSION_PICK_FILE)
		{
			// 上传文档
			pickDocuments();
		}
	}

	/**
	 * 裁剪图片并上传
	 */
	private void cropImage(Uri uri)
	{
		// Asks a crop activity for a 1:1 crop at 300×300 pixels and for the bitmap itself in the
		// result extras, which onActivityResult reads under REQUEST_CROP_IMAGE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	// 正在进行的上传数
	private int pendingUploads;

	/**
	 * 图片或者文件上传处理
	 */
	private void uploadFile(String imgPath)
	{
		String fileName = AppUtils.getFileNameFromUrl(imgPath);
		// The path returned by BitmapUtils.compressImage, a copy under uploadPath, is what gets
		// uploaded.
		imgPath = BitmapUtils.compressImage(imgPath, uploadPath + "/" + fileName, 30);
		// Each upload adds one before posting and onFinished subtracts one, so the compressed
		// copies are deleted only when the last running upload ends; with three images, the count
		// goes 3, 2, 1, 0 and the delete happens at 0.
		pendingUploads++;
		// Multipart POST with pid set to userId, the file, and its name.
		RequestParams params = new RequestParams(AppUtils.getServerUrl(context) + "/uploadWithoutLogin.do");
		params.setMultipart(true);
		params.addBodyParameter("pid", userId);
		params.addBodyParameter("file", new File(imgPath));
		params.addBodyParameter("name", AppUtils.getFileNameFromUrl(fileName));
		x.http().post(params, new Callback.ProgressCallback<String>()
		{
			@Override
			public void onSuccess(String result)
			{
				// The response is inserted into the call without quotes, so it must be a JS
				// literal such as JSON; avatars go to setAvatar, and other uploads go to
				// getUploadData along with the uploadType string.
				if (result != null && !"".equals(result))
				{
					if (uploadType.equals("uploadAvatar"))
					{
						webView.loadUrl("javascript:setAvatar(" + result + ")");
					} else
					{
						webView.loadUrl("javascript:getUploadData(" + result + ", '" + uploadType + "')");
					}
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback)
			{
				Log.i("图片上传onError===", ex.getMessage());
			}

			@Override
			public void onCancelled(Callback.CancelledException cex)
			{
				Log.i("图片上传onCancelled===", cex.getMessage());
			}

			@Override
			public void onFinished()
			{
				// 最后一个上传结束后才清空压缩图片目录
				if (--pendingUploads == 0)
				{
					FileUtils.deleteFolderContents(uploadPath);
				}
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onWaiting()
			{

			}

			@Override
			public void onStarted()
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading)
			{
				Log.i("uploadProgress==", "" + current);
				if (!isDownloading)
				{
					// Percent sent so far: 512 of 2048 bytes gives 0.25 × 100 = 25.
					progressBar.setProgress((int) ((float) current / total * 100));
				}
			}
		});
	}

	/**
	 * 在子线程中检查版本更新
	 */
	private void checkUpdate()
	{
		new Thread(new UpdateChecker()).start();
	}

	public class UpdateChecker implements Runnable
	{
		@Override
		public void run()
		{
			// 连接url。获取数据
			try
			{
				URL url = new URL("http://www.update-server.example/upload/update.xml");
				// 通过url连接网络,获取更新信息的xml
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// A connection that takes longer than 5 seconds throws, which leads to
				// MSG_UPDATE_INFO_FAILED.
				connection.setConnectTimeout(5000);
				InputStream inputStream = connection.getInputStream();
				// updateInfo is set on this worker thread and read on the main thread only after
				// MSG_SHOW_UPDATE_DIALOG is handled.
				updateInfo = parseUpdateInfo(inputStream);
				inputStream.close();
				// Only a higher server versionCode prompts: installed 12 and server 13 shows the
				// dialog, while 12 or lower is only logged. Any exception, including a non-numeric
				// versionCode, sends MSG_UPDATE_INFO_FAILED instead.
				if (updateInfo.getVersionCode() == getVersionCode())
				{
					Log.i("版本升级==", "版本号相同无需升级");
				} else if (updateInfo.getVersionCode() < getVersionCode())
				{
					Log.i("版本升级==", "服务器版本号小");
				} else
				{
					Log.i("版本升级==", "版本号不同 ,提示用户升级 ");
					Message msg = new Message();
					msg.what = MSG_SHOW_UPDATE_DIALOG;
					updateHandler.sendMessage(msg);
				}
			} catch (Exception e)
			{
				// 向handler消息队列中发送一个消息。
				Message msg = new Message();
				msg.what = MSG_UPDATE_INFO_FAILED;
				updateHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}


	/**
	 * 获取应用版本号
	 */
	private int getVersionCode() throws Exception
	{
		PackageManager manager = getPackageManager();
		PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
		return packageInfo.versionCode;
	}

	/**
	 * 获取自己的更新信息
	 *
	 * @param inputStream pull解析, pull并不需要将所有数据加载到内存之中。所以在Android中，我们会采用pull方式。
	 */
	public static UpdateInfo parseUpdateInfo(InputStream inputStream) throws Exception
	{
		// Takes the text of versionName, versionCode, url and description tags wherever they
		// appear, ignores other tags, and lets a later duplicate overwrite an earlier one; a
		// non-numeric versionCode throws NumberFormatException.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "utf-8");
		int eventType = parser.getEventType();
		UpdateInfo info = new UpdateInfo();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					if ("versionName".equals(parser.getName()))
					{
						info.setVersionName(parser.nextText());
					} else if ("versionCode".equals(parser.getName()))
					{
						info.setVersionCode(Integer.parseInt(parser.nextText()));
					} else if ("url".equals(parser.getName()))
					{
						info.setUrl(parser.nextText());
					} else if ("description".equals(parser.getName()))
					{
						info.setDescription(parser.nextText());
					}

					break;
			}
			eventType = parser.next();
		}
		return info;
	}

	/**
	 * 下载apk
	 *
	 * @param path     apk的下载地址
	 * @param progress progress
	 * @throws Exception 异常
	 */
	public File downloadApk(String path, ProgressDialog progress) throws Exception
	{
		// sd卡已挂载才下载
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Returns null when external storage is not mounted; otherwise it writes update.apk at
			// the storage root, replacing any earlier download.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// getContentLength gives -1 when the server sends no length, and that value then
			// becomes the dialog maximum.
			int max = conn.getContentLength();
			progress.setMax(max);
			InputStream is = conn.getInputStream();
			// 文件存储路径
			File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1)
			{
				fos.write(buffer, 0, len);
				total += len;
				progress.setProgress(total);
				// Shows megabytes: 1572864 of 3145728 bytes shows "1.50M/3.00M".
				progress.setProgressNumberFormat(String.format("%.2fM/%.2fM", total * 1.0f / 1024 / 1024, max * 1.0f / 1024 / 1024));
				progress.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else
		{
			return null;
		}
	}

	/**
	 * Valid only after a successful UpdateChecker run; showUpdateDialog and startDownload read it
	 * assuming that run has happened.
	 */
	private UpdateInfo updateInfo;

	/**
	 * 处理版本更新、刷新页面和清除缓存的消息
	 */
	Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Runs on the main thread, so the toasts, dialog, page refresh and WebView cache
			// clearing posted from other threads are safe to show here.
			switch (msg.what)
			{
				case MSG_UPDATE_INFO_FAILED:
					AppUtils.showToast(context, "获取服务器更新信息失败");
					break;

				case MSG_DOWNLOAD_FAILED:
					AppUtils.showToast(context, "下载新版本失败");
					break;
				case MSG_SHOW_UPDATE_DIALOG:
					// 显示更新提示框
					showUpdateDialog();
					break;
				case MSG_REFRESH_PAGE:
					handlePendingMessage();
					break;
				case MSG_CLEAR_CACHE:
					clearWebCache();
			}
		}
	};

	/**
	 * 显示版本升级对话框
	 */
	protected void showUpdateDialog()
	{
		// The dialog cannot be dismissed without a choice; confirming starts the download, and
		// cancelling does nothing, so the check runs again on the next onCreate.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("版本升级(" + updateInfo.getVersionName() + ")").setMessage(updateInfo.getDescription()).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 下载APK, 并替换安装
				Log.i("下载apk", "下载apk,更新");
				startDownload();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 取消对话框。取消更新
			}
		}).setCancelable(false).show();
	}

	protected void startDownload()
	{
		// Without the permission, the request uses REQUEST_PERMISSION_UPDATE, and a grant, or a
		// return under that code, calls this method again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_PERMISSION_UPDATE, new SimpleCallback()
			{
				@Override
				public void onInvoke()
				{

				}
			});
		} else
		{
			// The dialog is created and shown on the main thread; downloadApk updates its progress
			// from the download thread.
			final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("正在下载更新");
			progressDialog.show();
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						File file = downloadApk(updateInfo.getUrl(), progressDialog);
						// An APK whose package or signatures differ from this app is deleted and
						// treated as a failed download through the catch below.
						if (file != null && !hasAppSignature(file))
						{
							file.delete();
							throw new SecurityException("APK signature mismatch");
						}
						sleep(1000);
						installApk(file);
						progressDialog.dismiss();
					} catch (Exception e)
					{
						progressDialog.dismiss();
						Message msg = new Message();
						msg.what = MSG_DOWNLOAD_FAILED;
						updateHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * 校验apk的包名与签名是否与当前应用一致
	 */
	private boolean hasAppSignature(File file) throws Exception
	{
		// Returns false if the archive cannot be read, has no signatures, or names another
		// package; otherwise the installed and downloaded signature sets must be equal, ignoring
		// order.
		PackageManager manager = getPackageManager();
		PackageInfo archiveInfo = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0 || !getPackageName().equals(archiveInfo.packageName))
		{
			return false;
		}
		PackageInfo installedInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		if (installedInfo.signatures == null || installedInfo.signatures.length == 0)
		{
			return false;
		}
		return new HashSet<>(Arrays.asList(installedInfo.signatures)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
	}

	/**
	 * 安装Apk
	 */
	protected void installApk(File file)
	{
		Uri apkUri = null;
		// A content URI is used from Android N and a file URI before that; a null URI shows a
		// toast instead of starting the installer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			apkUri = BitmapUtils.getUriForFile(context, file);
		} else
		{
			apkUri = Uri.fromFile(file);
		}
		if (apkUri != null)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, REQUEST_INSTALL_APK);
			// The process is killed right after the installer is launched, so no code after this
			// call runs and the request code's result never arrives.
			android.os.Process.killProcess(android.os.Process.myPid());
		} else
		{
			AppUtils.showToast(context, "权限配置有误");
		}
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the stored intent means later getIntent calls see the newest one rather than
		// the intent the activity was created with.
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, the same method MSG_REFRESH_PAGE triggers through updateHandler.
		handlePendingMessage();
	}
}
