/*
 * Shows the gateway's settings as a list and lets the user edit them through dialogs, saving each
 * change through UserSettings. The same screen starts and stops the gateway over a USB serial
 * link. Start runs connectUsb on a worker thread: it checks the settings, finds the device,
 * restarts the shared MyApplication.component and connects it. Stop runs StopServiceTask, which
 * disconnects and then resets the buttons on the UI thread. The enabled state of the start button
 * records whether the gateway is running, and while it is running the setting rows ignore taps.
 */
package jp.co.brisarix.rs_ms3a.approot

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import app.util.ExecutorUtils

import app.gateway.link.BluetoothService
import app.gateway.link.GatewayBase
import app.gateway.link.GatewayLink
import app.gateway.link.LinkDelegate
import app.usb.DriverResult
import app.usb.FtdiSerialDriver
import app.usb.UsbDeviceFinderKt
import app.usb.UsbSearchState
import app.lookup.EnumLookup
import app.lookup.IntValued
import app.ui.AddressChecker
import app.ids.ResIds
import app.receiver.AppBroadcastReceiver
import app.notification.AllowList
import app.notification.DialogHolder
import app.notification.UserSettings
import app.ui.task.SetStatusTextTask

import app.serial.FtdiLink

import jp.co.brisarix.library.communication.UsbComService
import jp.co.brisarix.rs_ms3a.R
import jp.co.brisarix.rs_ms3a.app.MyApplication

import java.util.HashMap
import java.util.Locale

import kotlin.jvm.internal.Ref

class MainActivity : Activity()
{
  /**
   * Registered once in onResume and released in onDestroy; it is set back to null so a later
   * onResume registers a fresh receiver.
   */
  private var receiver: AppBroadcastReceiver? = null
  /**
   * Backed by settingRows, so every edit replaces a row in that list and then calls
   * notifyDataSetChanged on this adapter.
   */
  private var adapter: SimpleAdapter? = null
  /**
   * Shared by the start and stop buttons and the setting rows, so a second tap on any of them
   * within 200 ms of the last one is ignored.
   */
  private var lastClickTime = 0L

  /**
   * Each row's index equals its SettingItem.value, because the dialogs replace rows by that index;
   * rows must therefore be added in value order.
   */
  private val settingRows: MutableList<MutableMap<String, String>> = mutableListOf()
  /**
   * Not read or written anywhere in this class.
   */
  @JvmField var pendingGateway: DialogHolder? = null

  /**
   * Holds the last USB set-up thread; connectUsb starts a new one only when this is null or no
   * longer alive.
   */
  private var usbInitThread: Thread? = null

  // gwType: 1 = Japan, 2 = global
  var settings: UserSettings = UserSettings()

  /**
   * Holds only views that were found, so an id that returns null is looked up again on the next
   * call.
   */
  private val viewCache: MutableMap<Int, View> = HashMap()

  /** The view with the id, looked up once and then kept. */
  fun findViewCached(id: Int): View? =
    viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

  /**
   * Builds the screen in a fixed order: load settings, build the rows, attach the adapter, show
   * the running state, then wire the listeners.
   */
  public override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_ACTION_BAR)
    title = getString(R.string.app_name)
    setContentView(R.layout.activity_main)

    settings.apply {
      run {
        // One exception stops loading at that field, and every later field keeps the default it
        // got from UserSettings().
        try {
          managementServerAddress = AllowList.getManagementServerAddress()
          myCallSign = AllowList.GatewayCallSign.stringValue()
          gwType = AllowList.getGwType()
          enableHolePunching = AllowList.getEnableHolePunching()
          checkCallSign = AllowList.CheckAllowCallSign.booleanValue()
          powerSave = AllowList.PowerSave.booleanValue()
        } catch (e: Exception) {
          e.message
        }
      }
    }

    // The screen is kept on only when power saving is off; OkListener type 0 applies the same rule
    // when the setting changes.
    if (!settings.powerSave) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    findViewById<TextView>(ResIds.lbl_start).typeface = Typeface.MONOSPACE
    findViewById<TextView>(ResIds.lbl_stop).typeface = Typeface.MONOSPACE
    findViewById<TextView>(ResIds.txt_status).typeface = Typeface.MONOSPACE

    // The loop runs from 0 through the last SettingItem value, so each item adds one row at the
    // index equal to its value.
    for (i in SettingItem.values().indices) {
      val item = SettingItem.fromValue(i) ?: continue

      when (item) {
        SettingItem.MANAGEMENT_SERVER_ADDRESS -> {
          val row: MutableMap<String, String> = HashMap()
          val title = getString(R.string.Management_Server_Address)
          row["title"] = title
          row["comment"] = settings.managementServerAddress
          this.settingRows.add(row)
        }
        SettingItem.GATEWAY_CALL_SIGN -> {
          val row: MutableMap<String, String> = HashMap()
          val title = getString(R.string.Gateway_Callsign)
          row["title"] = title
          row["comment"] = settings.myCallSign
          this.settingRows.add(row)
        }
        SettingItem.GATEWAY_TYPE -> {
          val row: MutableMap<String, String> = HashMap()
          val title= getString(R.string.GW_Type)
          row["title"] = title
          // A gwType of 1 shows the Japan label and 2 shows the global label; any other number
          // shows the error string.
          val type = when (settings.gwType) {
            1 -> getString(R.string.jp)
            2 -> getString(R.string.global)
            else -> getString(R.string.error)
          }
          row["comment"] = type
          this.settingRows.add(row)
        }
        SettingItem.ALLOWED_HOLE_PUNCHING -> {
          val row: MutableMap<String, String> = HashMap()
          val title = getString(R.string.Allowed_HolePunching)
          row["title"] = title
          val enable = if (settings.enableHolePunching) {
            getString(R.string.on)
          } else {
            getString(R.string.off)
          }
          row["comment"] = enable
          this.settingRows.add(row)
        }
        SettingItem.ALLOWED_CALL_SIGN -> {
          val row: MutableMap<String, String> = HashMap()
          val title = getString(R.string.Allowed_Callsign)
          row["title"] = title
          val check = if (settings.checkCallSign) {
            getString(R.string.enable)
          } else {
            getString(R.string.disable)
          }
          row["comment"] = check
          this.settingRows.add(row)
        }
        SettingItem.ALLOWED_CALL_SIGN_LIST -> {
          val row: MutableMap<String, String> = HashMap()
          val title = getString(R.string.Allowed_Callsign_List)
          row["title"] = title
          // Always shows the EMPTY string; the list itself is edited in AllowedCallsignActivity.
          val empty = getString(R.string.EMPTY)
          row["comment"] = empty
          this.settingRows.add(row)
        }
        SettingItem.DISPLAY_AUTO_OFF -> {
          val row: MutableMap<String, String> = HashMap()
          val title = getString(R.string.Display_Auto_Off)
          row["title"] = title
          val powerSave = if (settings.powerSave) {
            getString(R.string.enable)
          } else {
            getString(R.string.disable)
          }
          row["comment"] = powerSave
          this.settingRows.add(row)
        }
      }
    }

    this.adapter = SimpleAdapter(
      this,
      this.settingRows,
      R.layout.item_setting,
      arrayOf("title", "comment"),
      intArrayOf(R.id.title, R.id.comment)
    )

    val listView = findViewById<ListView>(ResIds.lv_setting)
    listView.adapter = this.adapter

    this.setRunningState(true)

    // With no component the screen shows the stopped state; otherwise it follows isServiceRunning.
    val gateway = MyApplication.component
    if (gateway != null) {
      this.setRunningState(gateway.isServiceRunning)
    } else {
      this.setRunningState(false)
    }

    // Kind 0 starts the USB connection and any other kind stops the service; see ClickListener.
    findViewById<ImageButton>(ResIds.btn_start)
      .setOnClickListener(
        ClickListener(0, this)
      )

    findViewById<ImageButton>(ResIds.btn_stop)
      .setOnClickListener(
        ClickListener(1, this)
      )

    findViewById<ListView>(ResIds.lv_setting)
      .setOnItemClickListener { _, _, position, _ ->
        if (isStartDisabled(this)) {
          return@setOnItemClickListener
        }

        val now = System.currentTimeMillis()
        // Example: a tap 150 ms after the last accepted tap is dropped, while one 250 ms after it
        // goes through.
        if (now - this.lastClickTime < 200) {
          return@setOnItemClickListener
        }

        lastClickTime = System.currentTimeMillis()

        // An unknown position gives null and falls to the else branch, which does nothing.
        when (SettingItem.fromValue(position)) {
          SettingItem.MANAGEMENT_SERVER_ADDRESS -> {
            val editText = EditText(this)
            // Caps the address at 64 chars; the length is checked again only by AddressChecker on
            // OK.
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(64))
            editText.inputType = InputType.TYPE_CLASS_TEXT
            editText.maxLines = 1
            editText.setText(this.settings.managementServerAddress)
            AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(getString(R.string.Management_Server_Address))
              .setMessage(getString(R.string.address))
              .setView(editText)
              .setPositiveButton(getString(R.string.cancel), null)
              .setNegativeButton(getString(R.string.ok),
                DialogInterface.OnClickListener { _, _ ->
                  Thread(Runnable {
                    // Validation and saving run on a new thread, so the row change and the adapter
                    // refresh below are posted back to the UI thread.
                    val address = editText.text.toString().trim { it <= ' ' }
                    // An invalid address is dropped with no message, and the old address stays in
                    // both settings and the row.
                    if (!AddressChecker.isInvalidAddress(address, true)) {
                      run {
                        this.settings.managementServerAddress = address
                        val row: MutableMap<String, String> = HashMap()
                        val title =
                          getString(R.string.Management_Server_Address)
                        row["title"] = title
                        row["comment"] = address
                        this.runOnUiThread {
                          settingRows[SettingItem.MANAGEMENT_SERVER_ADDRESS.value] = row
                          adapter?.notifyDataSetChanged()
                        }
                        // Save runs on the worker thread and does not wait for the UI update
                        // posted above.
                        settings.save()
                      }
                    }
                  },
                    "MainActivity(onCreate 管理サーバーアドレス AlertDialog OnClick)"
                  ).start()
                }).show()
          }
          SettingItem.GATEWAY_CALL_SIGN -> {
            val editText = EditText(this)
            // Limits the callsign to 8 chars; OkListener type 1 uppercases, trims and validates
            // it.
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(8))
            editText.inputType = InputType.TYPE_CLASS_TEXT
            editText.maxLines = 1
            editText.setText(this.settings.myCallSign)
            AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(getString(R.string.Gateway_Callsign))
              .setMessage(getString(R.string.callsign))
              .setView(editText)
              .setPositiveButton(getString(R.string.cancel), null)
              .setNegativeButton(getString(R.string.ok),
                OkListener(1, this, editText)).show()
          }
          SettingItem.GATEWAY_TYPE -> {
            val result: Ref.IntRef
            val items: Array<String>

            items = arrayOf(
              getString(R.string.jp),
              getString(R.string.global))

            result = Ref.IntRef()

            // Maps the stored type to a choice index: gwType 1 gives index 0 and 2 gives index 1;
            // anything else also selects index 0, so OK would save it as type 1.
            when (this.settings.gwType) {
              1 -> {
                result.element = 0
              }
              2 -> {
                result.element = 1
              }
              else -> {
                result.element = 0
              }
            }

            AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(getString(R.string.GW_Type))
              .setSingleChoiceItems(items, result.element, ChoiceListener(result))
              .setPositiveButton(getString(R.string.cancel), null)
              .setNegativeButton(getString(R.string.ok),
                OkListener(2, this, result)).show()
          }
          SettingItem.ALLOWED_HOLE_PUNCHING -> {
            // Index 0 is off and index 1 is on, matching how OkListener type 3 reads
            // result.element.
            val items = arrayOf(getString(R.string.off), getString(R.string.on))

            val result = Ref.IntRef()
            if (!this.settings.enableHolePunching) {
              result.element = 0
            } else {
              result.element = 1
            }

            AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(getString(R.string.Allowed_HolePunching))
              .setSingleChoiceItems(items, result.element, ChoiceListener(result))
              .setPositiveButton(getString(R.string.cancel), null)
              .setNegativeButton(getString(R.string.ok),
                OkListener(3, this, result)).show()
          }
          SettingItem.ALLOWED_CALL_SIGN -> {
            // Index 0 is disable and 1 is enable; OkListener type 4 treats only 1 as enabled.
            val items = arrayOf(getString(R.string.disable), getString(R.string.enable))

            val result = Ref.IntRef()
            if (!this.settings.checkCallSign) {
              result.element = 0
            } else {
              result.element = 1
            }

            AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(getString(R.string.Allowed_Callsign))
              .setSingleChoiceItems(items, result.element, ChoiceListener(result))
              .setPositiveButton(getString(R.string.cancel), null)
              .setNegativeButton(getString(R.string.ok),
                OkListener(4, this, result)).show()
          }
          SettingItem.ALLOWED_CALL_SIGN_LIST -> {
            this.startActivity(
              Intent(
                application,
                AllowedCallsignActivity::class.java
              )
            )
          }
          SettingItem.DISPLAY_AUTO_OFF -> {
            // Index 1 turns power saving on, which lets the display turn off; see OkListener type
            // 0.
            val items = arrayOf<String>(
              getString(R.string.disable),
              getString(R.string.enable))

            val result = Ref.IntRef()
            if (!settings.powerSave) {
              result.element = 0
            } else {
              result.element = 1
            }
            AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(getString(R.string.Display_Auto_Off))
              .setSingleChoiceItems(items, result.element, ChoiceListener(result))
              .setPositiveButton(getString(R.string.cancel), null)
              .setNegativeButton(getString(R.string.ok),
                OkListener(0, this, result)).show()
          }
          else -> {
          }
        }
      }
  }

  /**
   * Makes sure MyApplication.component is set before any USB or service work reads it.
   */
  override fun onResume() {
    super.onResume()
    if (MyApplication.component == null) {
      MyApplication.component = GatewayLink.INSTANCE
    }
    // Registers only if no receiver is held, so a repeated onResume does not register a second
    // one.
    if (this.receiver == null) {
      this.receiver = AppBroadcastReceiver(this)

      val filter = IntentFilter()
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.view.log")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.view.error.message")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.display.update")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.main.update.active.time")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.gateway.update.active.time")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.gateway.stop.service")
      // The USB permission answer requested in connectUsb arrives as a broadcast with this action.
      filter.addAction("jp.co.brisarix.MY_USB_PERMISSION")
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      filter.addAction("com.ftdi.j2xx")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.progress.bar.show")
      filter.addAction("jp.co.brisarix.rs_ms3a.broadcast.progress.bar.close")
      registerReceiver(this.receiver, filter)
    }
  }

  /**
   * Gets link events from component.start in connectUsb and maps them to the progress display and
   * the button state.
   */
  private val linkDelegate = object : LinkDelegate
  {
    override fun onEnabledChanged(enabled: Boolean)
    {
      val gateway = MyApplication.component
      // Counts as connected only if enabled, a component exists and its connectUsb returns
      // Success; a disable never calls connectUsb.
      val connected = (enabled && gateway != null && (gateway.connectUsb() == GatewayBase.Result.Success))

      if (enabled && connected) {
        // Nothing to do.
      } else {
        ExecutorUtils.hideProgress()
      }

      // The start and stop buttons follow the connection result, so a failed connect shows the
      // stopped state.
      this@MainActivity.setRunningState(connected)
    }

    override fun onConnected()
    {
      ExecutorUtils.hideProgress()
    }

    override fun onDisconnected()
    {
      ExecutorUtils.hideProgress()
    }

    override fun onError()
    {
      // Runs on the UI thread because startGateway changes the buttons.
      this@MainActivity.runOnUiThread {
        val gateway = MyApplication.component

        // Used only as a flag: it stays null unless the component is Bluetooth with a
        // BluetoothService or a USB service, and only then is the gateway restarted.
        var serviceStartFailed: String? = null

        if (gateway != null) {
          val service = gateway.service
          if (gateway.connectionType == GatewayBase.ConnectionType.BLUETOOTH && service is BluetoothService) {
            serviceStartFailed = service.errorMessage
          } else if (gateway.isUsbService) {
            gateway.service as UsbComService
            serviceStartFailed = ""
          }
        }

        if (serviceStartFailed != null) {
          startGateway(this@MainActivity)
        }
      }
    }
  }

  public override fun onDestroy()
  {
    // Stops the service first, so a running gateway is disconnected on its own thread before the
    // receiver is released.
    this.stopService()

    val receiver = receiver
    if (receiver != null) {
      this.unregisterReceiver(receiver)
      this.receiver = null
    }

    super.onDestroy()
  }

  /**
   * Writes the selected index into the shared IntRef, so the dialog's OK listener can read the
   * choice later.
   */
  class ChoiceListener(private val result: Ref.IntRef) : DialogInterface.OnClickListener
  {
    override fun onClick(di: DialogInterface, which: Int)
    {
      result.element = which
    }
  }

  /**
   * The type picks the setting: 0 display auto-off, 1 callsign, 2 gateway type, 3 hole punching, 4
   * callsign check; extra is the EditText for type 1 and the choice IntRef for the others.
   */
  class OkListener(
    private val type:    Int,
    private val context: MainActivity,
    private val extra:   Any)
    : DialogInterface.OnClickListener
  {
    // Every branch updates the setting, replaces the matching row by its SettingItem value,
    // refreshes the adapter and then saves.
    override fun onClick(di: DialogInterface, which: Int) {
      when (type) {
        1 -> {
          val editText = this.extra as EditText
          // Uppercased with Locale.US, as callsigns are ASCII whatever the device's language, and
          // trimmed of every char up to the space before validation, so the stored callsign is
          // always uppercase.
          val callsign = editText.text
            .toString().uppercase(Locale.US).trim { it <= ' ' }
          // Validity depends on gwType, so the same callsign may pass for one type and fail for
          // the other; on failure nothing changes.
          if (!ExecutorUtils.isValidCallSign(callsign, context.settings.gwType)) {
            ExecutorUtils.showMessage(context.getString(R.string.GW_CALLSIGN_INCORRECT))
          } else {
            val title = context.getString(R.string.Gateway_Callsign)
            context.settings.myCallSign = callsign

            val row: MutableMap<String, String> = HashMap()
            row["title"] = title
            row["comment"] = callsign
            context.settingRows[SettingItem.GATEWAY_CALL_SIGN.value] = row
            context.adapter?.notifyDataSetChanged()
            context.settings.save()
          }
        }
        2 -> {
          val result = this.extra as Ref.IntRef

          val row: MutableMap<String, String> = HashMap()

          val title = context.getString(R.string.GW_Type)
          row["title"] = title

          // Choice 1 sets type 2 (global) and any other choice sets type 1, and either one also
          // replaces the management server address with that type's default address.
          val comment: String = if (result.element == 1) {
            context.settings.gwType = 2
            context.settings.managementServerAddress = AllowList.ManagementServerAddress.globalAddress as String
            context.getString(R.string.global)
          } else {
            context.settings.gwType = 1
            context.settings.managementServerAddress = AllowList.ManagementServerAddress.jpAddress as String
            context.getString(R.string.jp)
          }
          row["comment"] = comment

          context.settingRows[SettingItem.GATEWAY_TYPE.value] = row

          // The address row is rebuilt too, because changing the type overwrote the address above.
          val row2: MutableMap<String, String> = HashMap()
          row2["title"] = context.getString(R.string.Management_Server_Address)
          row2["comment"] = context.settings.managementServerAddress
          context.settingRows[SettingItem.MANAGEMENT_SERVER_ADDRESS.value] = row2

          context.adapter?.notifyDataSetChanged()
          context.settings.save()
        }
        3 -> {
          val result = this.extra as Ref.IntRef

          val row: MutableMap<String, String> = HashMap()

          val title = context.getString(R.string.Allowed_HolePunching)
          row["title"] = title

          val comment: String
          // Only index 1 turns hole punching on; index 0 turns it off.
          if (result.element == 1) {
            context.settings.enableHolePunching = true
            comment = context.getString(R.string.on)
          } else {
            context.settings.enableHolePunching = false
            comment = context.getString(R.string.off)
          }
          row["comment"] = comment

          context.settingRows[SettingItem.ALLOWED_HOLE_PUNCHING.value] = row
          context.adapter?.notifyDataSetChanged()
          context.settings.save()
        }
        4 -> {
          val result = this.extra as Ref.IntRef

          val row: MutableMap<String, String> = HashMap()

          val title = context.getString(R.string.Allowed_Callsign)
          row["title"] = title

          val comment: String
          // Only index 1 turns the callsign check on.
          if (result.element == 1) {
            context.settings.checkCallSign = true
            comment = context.getString(R.string.enable)
          } else {
            context.settings.checkCallSign = false
            comment = context.getString(R.string.disable)
          }

          row["comment"] = comment

          context.settingRows[SettingItem.ALLOWED_CALL_SIGN.value] = row
          context.adapter?.notifyDataSetChanged()
          context.settings.save()
        }
        0 -> {
          val result = this.extra as Ref.IntRef

          val row: MutableMap<String, String> = HashMap()

          val title = context.getString(R.string.Display_Auto_Off)
          row["title"] = title

          val comment: String
          if (result.element == 1) {
            context.settings.powerSave = true
            comment = context.getString(R.string.enable)
          } else {
            context.settings.powerSave = false
            comment = context.getString(R.string.disable)
          }

          row["comment"] = comment

          context.settingRows[SettingItem.DISPLAY_AUTO_OFF.value] = row
          context.adapter?.notifyDataSetChanged()

          // Applies the new choice to the window at once, using the same rule as onCreate.
          if (context.settings.powerSave) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }

          context.settings.save()
        }
      }
    }
  }

  /**
   * Kind 0 is the start button and any other value is the stop button.
   */
  class ClickListener(
    private val kind:     Int,
    private val activity: MainActivity)
    : View.OnClickListener
  {
    override fun onClick(v: View)
    {
      val now = System.currentTimeMillis()
      // Reads and updates the activity's lastClickTime, so the buttons and the setting rows share
      // one 200 ms debounce.
      if (now - activity.lastClickTime < 200) {
        return
      }

      activity.lastClickTime = System.currentTimeMillis()

      if (this.kind == 0) {
        activity.connectUsb(null, null)
      } else {
        activity.stopService()
      }
    }
  }

  /**
   * Either device or errorMessage may be null: with no device the system is searched, and
   * errorMessage is shown only when no matching device is found.
   */
  fun connectUsb(device: UsbDevice?, errorMessage: String?)
  {
    val thread = this.usbInitThread
    // A call made while an earlier set-up thread is still alive is ignored, so only one connect
    // runs at a time.
    if (thread == null || !thread.isAlive()) {
      this.usbInitThread = Thread(Runnable {
        var result = GatewayBase.Result.Failure

        var usbDevice: UsbDevice? = device

        ExecutorUtils.showProgress()

        // Bad settings end the thread straight away, so result stays Failure and the progress
        // display is hidden.
        if (isSettingsValid(this@MainActivity)) {
          run {
            val usbManager =
              if (this@MainActivity.packageManager.hasSystemFeature("android.hardware.usb.host")) {
                this@MainActivity.getSystemService(Context.USB_SERVICE) as? UsbManager
              } else {
                null
              }
            if (usbManager != null) {
              // The driver and search state built here decide which USB devices count as a match,
              // both for the search and for a device passed in.
              val FTDI = UsbDeviceFinderKt.createDriver(this@MainActivity)
              val ftdiDriver = FtdiSerialDriver()
              ftdiDriver.context = this@MainActivity
              val systemService = this@MainActivity.getSystemService(Context.USB_SERVICE) as UsbManager?
              ftdiDriver.port = FtdiLink(systemService, ftdiDriver.context, "jp.co.brisarix.MY_USB_PERMISSION", false)

              val search = UsbSearchState()
              search.usbManager =
                if (this@MainActivity.packageManager.hasSystemFeature("android.hardware.usb.host")) {
                  this@MainActivity.getSystemService(Context.USB_SERVICE) as? UsbManager
                } else {
                  null
                }
              var hostSearch: UsbSearchState? = search
              // The search state is passed only when a UsbManager was found for it.
              if (search.usbManager == null) {
                hostSearch = null
              }

              if (usbDevice == null) {
                // Find devices in the system.
                usbDevice = UsbDeviceFinderKt.findDevice(usbManager, FTDI, ftdiDriver, hostSearch)
              } else if (!UsbDeviceFinderKt.matchesDevice(usbDevice, FTDI, ftdiDriver, hostSearch)) {
                usbDevice = null
              }

              if (usbDevice != null) {
                // Without permission the thread asks for it and ends; it does not wait for the
                // answer.
                if (usbManager.hasPermission(usbDevice)) {
                  run {
                    val connect: GatewayBase.ConnectionType

                    connect = GatewayBase.ConnectionType.USB

                    var error = false
                    val component = MyApplication.component
                    if (component != null) {
                      // Clears the starting flag and disconnects the old link before starting it
                      // again.
                      component.starting = false
                      component.disconnect()

                      run {
                        val timeout: Long = 5000L
                        val started: Long = System.currentTimeMillis()
                        var done: Long

                        // Polls starting for up to 5000 ms; if the time runs out it shows error
                        // 101 and skips component.start.
                        do {
                          if (!component.starting) {
                            break
                          } else {
                            done = System.currentTimeMillis()
                            done -= started
                            if (done > timeout) {
                              ExecutorUtils.showError(R.string.SERVICE_START_FAILED, 101)
                              error = true
                              break
                            }
                          }
                        } while (true)
                      }

                      component.starting = false
                      try {
                        // Waits one second before starting; if the sleep is interrupted it shows
                        // error 101 and skips the start.
                        Thread.sleep(1000L)
                      } catch (exception: java.lang.Exception) {
                        val msg: String? = exception.message
                        if (msg != null) {
                          msg.toString()
                        }
                        ExecutorUtils.showError(R.string.SERVICE_START_FAILED, 101)
                        error = true
                      }

                      if (!error) {
                        component.start(connect, linkDelegate)
                      }
                    }

                    // Reads MyApplication.component again and hands it the device before
                    // connecting, even if start was skipped above.
                    val service = MyApplication.component
                    if (service != null) {
                      service.usbDevice = usbDevice
                      result = service.connectUsb()

                      if (result == GatewayBase.Result.Failure) {
                        ExecutorUtils.showError(
                          R.string.USB_NOT_CONNECTED,
                          DriverResult.FAILURE_OPEN_ALL_DEVICES.code + 100)
                      }
                    }
                  }
                } else {
                  usbManager.requestPermission(
                    usbDevice,
                    PendingIntent.getBroadcast(
                      this@MainActivity,
                      0,
                      Intent("jp.co.brisarix.MY_USB_PERMISSION"),
                      0
                  ))
                }
              } else {
                if (!ExecutorUtils.isEmpty(errorMessage)) {
                  ExecutorUtils.showMessage(errorMessage)
                }

                ExecutorUtils.showError(
                  R.string.USB_NOT_CONNECTED,
                  DriverResult.FAILURE_NO_DEVICE.code + 100)
                ExecutorUtils.hideProgress()
              }
            }
          }
        }
        // hideProgress also runs on the next line, so the progress display is hidden whatever the
        // result.
        if (result == GatewayBase.Result.Failure) {
          ExecutorUtils.hideProgress()
        }
        ExecutorUtils.hideProgress()
      }, "InitUsb")
      this.usbInitThread!!.start()
    }
  }

  /**
   * Start disabled means running. The UI changes only when the shown state differs: an enabled
   * start button with isRunning true means true != false, so it updates.
   */
  fun setRunningState(isRunning: Boolean)
  {
    val button = findViewById<ImageButton>(ResIds.btn_start)
    if (isRunning != !button.isEnabled) {
      if (isRunning) {
        button.isEnabled = false
        button.setImageResource(R.drawable.start_disable)
        val stopButton = findViewById<ImageButton>(ResIds.btn_stop)
        stopButton.isEnabled = true
        stopButton.setImageResource(R.drawable.stop_enable)
        // The start and stop labels swap the same two colours, so the active button's label always
        // gets the second colour.
        findViewById<TextView>(ResIds.lbl_start).setTextColor(Color.rgb(0x86, 0x86, 0x86))
        findViewById<TextView>(ResIds.lbl_stop).setTextColor(Color.rgb(0xf3, 0x7A, 0x05))
      } else {
        button.isEnabled = true
        button.setImageResource(R.drawable.start_enable)
        val stopButton = findViewById<ImageButton>(ResIds.btn_stop)
        stopButton.isEnabled = false
        stopButton.setImageResource(R.drawable.stop_disable)
        findViewById<TextView>(ResIds.lbl_start).setTextColor(Color.rgb(0xf3, 0x7A, 0x05))
        findViewById<TextView>(ResIds.lbl_stop).setTextColor(Color.rgb(0x86, 0x86, 0x86))
        val empty = getString(R.string.EMPTY)
        // Clears the status text only when the screen switches to stopped.
        runOnUiThread(SetStatusTextTask(this, empty))
      }
    }
  }

  /**
   * Does nothing when no component exists or its service is not running; otherwise it disconnects
   * on its own thread.
   */
  fun stopService()
  {
    val component = MyApplication.component
    if (component != null) {
      if (component.isServiceRunning) {
        val task = StopServiceTask(component, this)
        Thread(task, "StopService").start()
      }
    }
  }

  /**
   * Disconnects the gateway and then stops the controller off the UI thread, in that order.
   */
  private class StopServiceTask(
    private val gateway:  GatewayBase,
    private val activity: MainActivity)
    : Runnable
  {
    private class ServiceResultTask(private val task: StopServiceTask) : Runnable
    {
      override fun run() {
        task.activity.setRunningState(false)
      }
    }

    // The finally block resets the buttons to stopped and hides the progress display, even if
    // disconnect or stop throws.
    override fun run() {
      try {
        ExecutorUtils.showProgress()
        gateway.disconnect()
        val controller = MyApplication.getController()
        if (controller != null) {
          controller.stop()
        }
      } finally {
        activity.runOnUiThread(ServiceResultTask(this))
        ExecutorUtils.hideProgress()
      }
    }
  }

  /**
   * Each value is the row index in settingRows and the list position used by the item click
   * handler.
   */
  enum class SettingItem(@JvmField val value: Int) : IntValued
  {
    MANAGEMENT_SERVER_ADDRESS(0),
    GATEWAY_CALL_SIGN(1),
    GATEWAY_TYPE(2),
    ALLOWED_HOLE_PUNCHING(3),
    ALLOWED_CALL_SIGN(4),
    ALLOWED_CALL_SIGN_LIST(5),
    DISPLAY_AUTO_OFF(6);

    override fun getValue(): Int = value

    companion object {
      private val byValue: EnumLookup<SettingItem> =
        EnumLookup<SettingItem>(*values())

      /**
       * Returns the item for a value from 0 to 6; any other value gives null.
       */
      fun fromValue(value: Int): SettingItem? {
        val lookup = byValue
        val item: SettingItem?
        if (lookup.lookup.containsKey(value)) {
          item = lookup.lookup[value]
        } else {
          // Only reads the stored entry type; an unknown value yields null.
          try {
            lookup.lookup.entries.iterator().next().value.javaClass.toString()
          } catch (e: Exception) {
          }
          item = null
        }
        return item
      }
    }
  }

  companion object {
    /**
     * Invalid only if the address check fails or the callsign does not fit gwType; only the
     * callsign failure shows a message.
     */
    fun isSettingsValid(activity: MainActivity): Boolean {
      var invalid = AddressChecker.isInvalidAddress(activity.settings.managementServerAddress, false)
      if (!invalid) {
        if (!ExecutorUtils.isValidCallSign(activity.settings.myCallSign, activity.settings.gwType)) {
          ExecutorUtils.showMessage(activity.getString(R.string.GW_CALLSIGN_INCORRECT))
          invalid = true
        }
      }
      return !invalid
    }

    /**
     * Reads the running state from the start button, which setRunningState disables while running.
     */
    fun isStartDisabled(activity: MainActivity): Boolean {
      val button = activity.findViewById<ImageButton>(ResIds.btn_start)
      return !button.isEnabled
    }

    /**
     * With no controller nothing starts and the buttons keep their current state.
     */
    fun startGateway(activity: MainActivity)
    {
      val controller = MyApplication.getController()
      if (controller != null) {
        controller.start()
        activity.setRunningState(true)
      }
    }
  }
}
