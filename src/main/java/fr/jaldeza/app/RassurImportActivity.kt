package fr.jaldeza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import java.util.Locale
import org.json.JSONObject

/** Minimal in-app RASSUR browser that copies the current mission of the configured vehicle. */
class RassurImportActivity : Activity() {

  /**
   * Created in onCreate ahead of the watch-mode early exit; the click handlers and onDestroy still
   * check isInitialized before touching it.
   */
  private lateinit var webView: WebView
  private lateinit var missionActionButton: Button
  /**
   * Main-looper handler that drives the reinject loop; onDestroy clears every callback and message
   * on it.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * True between onResume and onPause; reinject checks it so the script is injected only while the
   * activity is in the foreground.
   */
  private var resumed = false

  /**
   * Read once from the launch intent, trimmed, and empty when absent. It is shown in the heading
   * and matched against table rows, and when non-blank it overwrites the vehicule field of an
   * accepted mission.
   */
  private val vehicle by lazy {
    intent.getStringExtra(EXTRA_VEHICLE).orEmpty().trim()
  }

  /**
   * Expected mission number outside watch mode; in watch mode injectImportButtons uses the
   * controller's selectedNumber instead.
   */
  private val missionNumber by lazy {
    intent.getStringExtra(EXTRA_MISSION_NUMBER).orEmpty().trim()
  }

  /**
   * False when the extra is missing. It gates the empty-draft check, FLAG_SECURE, the watch
   * controller, strict vehicle matching in the script and the accept check on payloads.
   */
  private val watchMode by lazy {
    intent.getBooleanExtra(EXTRA_WATCH_MODE, false)
  }

  /**
   * Non-null only in watch mode once the empty-draft check has passed; every use goes through a
   * safe call.
   */
  private var watchController: RassurWatchController? = null
  /**
   * Set when the user confirms a new connection and left set until recreate replaces the activity.
   * While it is true, the reinject loop and normal onPageFinished handling are skipped and the
   * connection menu does not open.
   */
  private var resettingSession = false

  /**
   * Reposts itself every 1 500 ms until the activity is finishing or destroyed, so the action and
   * notice are rebuilt when the page changes its DOM without a new load. onPause removes it and
   * onResume starts it again.
   */
  private val reinject = object : Runnable {
    override fun run() {
      if (isFinishing || isDestroyed) return
      if (resumed && !resettingSession && currentPageIsRassur()) injectImportButtons()
      handler.postDelayed(this, 1_500L)
    }
  }

  /**
   * Builds the header, the optional watch status view and the WebView inside a padded root, then
   * loads RASSUR_URL; configure is called on the controller only after that first load has been
   * requested.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val heading = TextView(this).apply {
      text = buildString {
        append("RASSUR — véhicule ").append(vehicle.ifBlank { "non renseigné" })
        if (missionNumber.isNotBlank()) append(" — SAMU ").append(missionNumber)
        append("\nOuvrez la mission actuelle puis vérifiez la recopie.")
      }
      setTextColor(Color.WHITE)
      setBackgroundColor(Color.rgb(5, 37, 69))
      textSize = 16f
      setPadding(24, 18, 24, 18)
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      )
    }

    val back = Button(this).apply {
      text = "← RETOUR"
      setOnClickListener { finish() }
    }
    // The same connection menu used by manual and automatic RASSUR imports.
    val connection = Button(this).apply {
      text = "CONNEXION / ↻"
      setOnClickListener { showConnectionOptions() }
    }
    // Relays to the script's window.__jaldezaRassurAction; the wrapper returns false when no
    // function is installed, for example before the first injection or after the script reset it
    // to null.
    missionActionButton = Button(this).apply {
      text = "OUVRIR MISSION"
      setOnClickListener {
        if (!::webView.isInitialized) return@setOnClickListener
        webView.evaluateJavascript(
          """(() => {
                      if (typeof window.__jaldezaRassurAction !== 'function') return false;
                      return window.__jaldezaRassurAction();
                    })()""",
        ) { rawResult ->
          when (rawResult) {
            // evaluateJavascript reports the JSON form of the script's result. undefined arrives
            // when the action returned nothing, such as openDetail after its own alert, and is
            // ignored like null.
            null, "undefined", "null" -> Unit
            "false" -> Toast.makeText(
              this@RassurImportActivity,
              "Aucune mission actuelle prête pour ce véhicule.",
              Toast.LENGTH_LONG,
            ).show()
            else -> {
              // A string result arrives still quoted, e.g. "WAIT" with its quotes. Wrapping it as
              // {"value":...} and reading optString strips the quoting and escapes. A parse
              // failure gives an empty action, which falls through every branch below.
              val action = runCatching {
                JSONObject("""{"value":$rawResult}""").optString("value")
              }.getOrDefault("")
              if (action == "LOGIN") {
                Toast.makeText(
                  this@RassurImportActivity,
                  "Connectez-vous à RASSUR avant de choisir une mission.",
                  Toast.LENGTH_LONG,
                ).show()
              } else if (action == "WAIT") {
                // WAIT means the page's own AngularJS handler was invoked to open the mission; the
                // reinject loop picks up the detail page once it shows.
                Unit
              } else if (action.startsWith("OPEN:")) {
                // OPEN carries the centre of the edit cell and the viewport size in CSS pixels,
                // e.g. OPEN:200:300:400:800; all four parts must parse as floats or nothing
                // happens.
                val coordinates = action.removePrefix("OPEN:").split(':')
                val x = coordinates.getOrNull(0)?.toFloatOrNull()
                val y = coordinates.getOrNull(1)?.toFloatOrNull()
                val width = coordinates.getOrNull(2)?.toFloatOrNull()
                val height = coordinates.getOrNull(3)?.toFloatOrNull()
                if (x != null && y != null && width != null && height != null) {
                  tapWebViewAt(x, y, width, height)
                }
              } else if (action.isNotBlank()) {
                // Any other non-blank string is the Base64 text built by the script's
                // encodedPayload.
                acceptMissionPayload(action)
              }
            }
          }
        }
      }
    }

    val header = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.rgb(5, 37, 69))
      addView(heading)
      addView(
        LinearLayout(this@RassurImportActivity).apply {
          orientation = LinearLayout.HORIZONTAL
          listOf(back, connection).forEach { button ->
            button.layoutParams = LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              1f,
            )
            addView(button)
          }
        },
      )
      missionActionButton.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      )
      addView(missionActionButton)
    }

    // Zero height with weight 1 lets the WebView fill whatever the root leaves below the header
    // and the status view.
    webView = WebView(this).apply {
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1f,
      )
      // JavaScript and DOM storage are needed because the injected script runs in the page and
      // keeps the pending row in sessionStorage. File and content access stay off and mixed
      // content is refused.
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      settings.javaScriptCanOpenWindowsAutomatically = false
      settings.builtInZoomControls = true
      settings.displayZoomControls = false
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // Pages are fetched without the HTTP cache, so each load comes from the network.
      settings.cacheMode = WebSettings.LOAD_NO_CACHE
      CookieManager.getInstance().setAcceptCookie(true)
      // Cookies, including third-party ones, are accepted so the login session persists inside
      // this WebView.
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
      // Shows the page's own alerts.
      webChromeClient = WebChromeClient()
      webViewClient = object : WebViewClient() {
        // Runs after each main-frame load. During a reset it only waits for about:blank;
        // otherwise, on a site page, it relabels the action button and injects the script.
        override fun onPageFinished(view: WebView, url: String) {
          super.onPageFinished(view, url)
          // Loads other than about:blank during a reset are ignored, so clearing starts only once
          // the site page has been replaced.
          if (resettingSession) {
            if (url == "about:blank") clearRassurSession()
            return
          }
          if (!currentPageIsRassur()) return
          // Uses the same path test as the script's detailPage check: /interventions/primary/123
          // switches the button to the copy label, while /interventions restores the open label.
          val path = Uri.parse(url).path.orEmpty()
          val isDetailedMission = Regex(
            "/interventions/(primary|secondary)/",
            RegexOption.IGNORE_CASE,
          ).containsMatchIn(path)
          missionActionButton.text = if (isDetailedMission) {
            "✓ RECOPIER"
          } else {
            "OUVRIR MISSION"
          }
          injectImportButtons()
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          error: WebResourceError,
        ) {
          super.onReceivedError(view, request, error)
          // Subresource failures and errors on non-site pages stay silent; only a failed
          // main-frame load while the current URL is a site page shows the network toast.
          if (!request.isForMainFrame || !currentPageIsRassur()) return
          Toast.makeText(
            this@RassurImportActivity,
            "Impossible de contacter RASSUR, vérifiez la connexion réseau.",
            Toast.LENGTH_LONG,
          ).show()
        }

        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          val destination = request.url
          if (
            request.isForMainFrame &&
            destination.scheme == IMPORT_SCHEME &&
            destination.host == IMPORT_HOST
          ) {
            // The payload is accepted only while the displayed page is a site page; the navigation
            // itself is cancelled either way by returning true.
            if (currentPageIsRassur()) {
              acceptMissionPayload(destination.getQueryParameter("payload").orEmpty())
            }
            return true
          }
          // Only HTTPS loads on the listed hosts stay in the WebView.
          if (
            destination.scheme == "https" &&
            isRassurHost(destination.host)
          ) {
            return false
          }

          // Non-HTTPS RASSUR links are reloaded over HTTPS; any other link with a host
          // is handed to an external app.
          val host = destination.host
          // URIs without a host, such as mailto: links, are dropped silently because the method
          // still returns true below.
          if (!host.isNullOrBlank()) {
            if (destination.scheme != "https" && isRassurHost(destination.host)) {
            // Rebuild the HTTPS URL from the encoded path, query and fragment.
            val path = buildString {
              append(destination.encodedPath ?: "")
              if (!destination.encodedQuery.isNullOrBlank()) {
                append('?').append(destination.encodedQuery)
              }
              if (!destination.encodedFragment.isNullOrBlank()) {
                append('#').append(destination.encodedFragment)
              }
            }
            view.loadUrl("https://${destination.host}$path")
            } else {
              // A failure to start an external app, such as no handler for the URI, is swallowed
              // inside runCatching.
              runCatching { startActivity(Intent(Intent.ACTION_VIEW, destination)) }
            }
          }
          return true
        }
      }
    }

    // Watch mode runs only when the caller marked the draft empty. A missing extra counts as not
    // empty, so the activity finishes before setContentView and the WebView never loads a page.
    if (watchMode) {
      if (!intent.getBooleanExtra(EXTRA_DRAFT_EMPTY, false)) {
        Toast.makeText(this, "Un bilan est en cours : veille non activée.", Toast.LENGTH_LONG).show()
        finish()
        return
      }
      // In watch mode the screen content is kept out of screenshots and non-secure displays.
      window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      // The controller gets two callbacks: one re-runs the injection, and the other clicks the
      // action button as if the user had tapped it.
      watchController = RassurWatchController(
        this,
        vehicle,
        { injectImportButtons() },
        { missionActionButton.performClick() },
      )
    }

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.rgb(5, 21, 38))
      addView(header)
      // The status view sits between the header and the WebView only in watch mode.
      watchController?.let { addView(it.statusView) }
      addView(webView)
    }
    // Pads the root by the system bar insets so the header is not drawn under the status or
    // navigation bars; the insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val safe = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.updatePadding(
        left = safe.left,
        top = safe.top,
        right = safe.right,
        bottom = safe.bottom,
      )
      insets
    }
    setContentView(root)
    webView.loadUrl(RASSUR_URL)
    watchController?.configure()
  }

  /**
   * Removing before posting keeps a single pending reinject, and posting without delay injects at
   * once on return to the foreground.
   */
  override fun onResume() {
    super.onResume()
    resumed = true
    watchController?.resume()
    handler.removeCallbacks(reinject)
    handler.post(reinject)
  }

  override fun onPause() {
    resumed = false
    watchController?.pause()
    handler.removeCallbacks(reinject)
    super.onPause()
  }

  /**
   * Closes the controller first, then removes every pending callback on handler, then stops and
   * destroys the WebView.
   */
  override fun onDestroy() {
    watchController?.close()
    handler.removeCallbacksAndMessages(null)
    if (::webView.isInitialized) {
      webView.stopLoading()
      webView.destroy()
    }
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Back walks the WebView history before leaving the activity.
    if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
  }

  /**
   * Reads the URL currently shown by the WebView; a null URL or an uninitialised webView ends in
   * false rather than an exception.
   */
  private fun currentPageIsRassur(): Boolean = try {
    val uri = Uri.parse(webView.url.orEmpty())
    uri.scheme == "https" && isRassurHost(uri.host)
  } catch (e: Throwable) { false }


  /**
   * Injects the detection script into the current site page. On a detail page it merges the
   * labelled fields with the row payload saved in sessionStorage, keeping that payload only when
   * its number equals the page's number, and installs an action returning the Base64 payload. On a
   * list page it collects rows whose vehicle control matches, falling back to AngularJS row models
   * when none match. For a selected row it installs openDetail, which saves the row payload and
   * either calls itemFieldClicked and returns WAIT, or returns OPEN coordinates.
   */
  private fun injectImportButtons() {
    if (!currentPageIsRassur()) return

    // Watch mode prefers the controller's exactVehicle when non-blank. The script compares
    // uppercased alphanumerics only, so AMB 12 and amb-12 both give AMB12. Outside watch mode, a
    // bare number with an optional ASSU, AMBULANCE, AMB or VSL prefix also matches, so 12 matches
    // ASSU 12 but never 112. A blank vehicle matches nothing.
    val selectionVehicle = watchController?.exactVehicle?.takeIf { it.isNotBlank() } ?: vehicle
    // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal that can
    // be spliced into the script source; watchMode is spliced as a bare true or false.
    val expectedVehicle = JSONObject.quote(selectionVehicle)
    // Mission numbers are compared uppercased with whitespace runs collapsed, so ab  15 and AB 15
    // select the same row. Each script result, whatever its state, is passed to the controller's
    // snapshot.
    val expectedMissionNumber = JSONObject.quote(
      if (watchMode) watchController?.selectedNumber.orEmpty() else missionNumber,
    )
    // The script resets window.__jaldezaRassurAction on every run and returns a JSON state:
    // login, detail, loading, or list with at most 101 candidates. With a mission number, the
    // first matching row for that number is selected. Without one, a row is selected only when
    // exactly one row matches the vehicle. In watch mode only an exact normalised vehicle match
    // counts.
    webView.evaluateJavascript(
      """
      (() => {
        const configuredVehicle = $expectedVehicle;
        const automaticWatch = $watchMode;
        const configuredMissionNumber = $expectedMissionNumber;
        window.__jaldezaRassurAction = null;
        // Do not inspect credentials or search for missions on the login form.
        const loginField = document.querySelector('input[type="password"]');
        if (loginField && loginField.getClientRects().length > 0) {
          document.getElementById('jaldeza-rassur-notice')?.remove();
          document.getElementById('jaldeza-rassur-panel')?.remove();
          window.__jaldezaRassurAction = () => 'LOGIN';
          return JSON.stringify({ state: 'login' });
        }
        const compact = value => String(value || '').replace(/\s+/g, ' ').trim();
        const normalized = value => compact(value).toUpperCase().replace(/[^A-Z0-9]/g, '');
        const vehicleNumber = value => (compact(value).match(/\b\d{1,4}\b/) || [''])[0];
        const wanted = normalized(configuredVehicle);
        const wantedNumber = vehicleNumber(configuredVehicle);
        const missionKey = value => compact(value).toUpperCase();
        const wantedMission = missionKey(configuredMissionNumber);
        const pendingKey = 'jaldeza-rassur-pending-mission';
        const vehicleControls = Array.from(document.querySelectorAll(
          '[aria-label="Véhicule"], [aria-label*="véhicule" i]'
        ));
        const matchedRows = [];

        const cellBy = (row, selector) => {
          const element = row.querySelector(selector);
          return compact(element && element.textContent);
        };
        const vehicleOf = row => {
          const input = row.querySelector('[aria-label="Véhicule"], [aria-label*="véhicule" i]');
          return compact(input && (input.value || input.getAttribute('aria-valuetext') || input.textContent));
        };
        const rowModel = row => {
          try {
            return window.angular && window.angular.element(row).scope().c || {};
          } catch (_) {
            return {};
          }
        };
        const modelValue = (model, names) => {
          for (const name of names) {
            const value = model && model[name];
            if (value !== undefined && value !== null && compact(value)) return compact(value);
          }
          return '';
        };
        const vehicleFromModel = model => {
          const directNames = ['VehicleName', 'Vehicle', 'VehicleId', 'VehicleNumber', 'VehicleCode', 'Ambulance'];
          const keys = [...directNames, ...Object.keys(model || {}).filter(key => /veh|ambul|ressource|resource/i.test(key))];
          for (const key of [...new Set(keys)]) {
            const value = model && model[key];
            if (value && typeof value === 'object') {
              for (const nested of ['Name', 'DisplayName', 'Number', 'IdNumber', 'Code', 'Label', 'VehicleNumber']) {
                if (compact(value[nested])) return compact(value[nested]);
              }
            } else if (compact(value)) {
              return compact(value);
            }
          }
          return '';
        };
        // RASSUR_MATCH_BEGIN
        const matchesVehicle = value => {
          const candidate = normalized(value);
          if (!wanted || !candidate) return false;
          if (candidate === wanted) return true;
          if (automaticWatch) return false;
          // Legacy manual labels may add ASSU/AMBULANCE; never substring-match a number.
          const number = text => (compact(text).toUpperCase().match(
            /^(?:(?:ASSU|AMBULANCE|AMB|VSL)\s*)?(\d{1,4})(?:\s*[-—]?\s*(?:ASSU|AMBULANCE|VSL))?$/
          ) || [])[1] || '';
          const left = number(configuredVehicle), right = number(value);
          return !!left && left === right;
        };
        // RASSUR_MATCH_END

        const payloadFor = (row, rowVehicle) => {
          const model = rowModel(row);
          return {
            numeroIntervention: modelValue(model, ['IdNumber', 'MissionNumber', 'Number']) || cellBy(row, '[ng-class*="IdNumber"]'),
            patient: modelValue(model, ['Patient', 'PatientName']) || cellBy(row, '[ng-if*="Patient"]'),
            nom: modelValue(model, ['PatientLastName', 'LastName', 'Name']),
            prenom: modelValue(model, ['PatientFirstName', 'FirstName']),
            dateNaissance: modelValue(model, ['PatientBirthDate', 'BirthDate', 'PatientDateOfBirth', 'DateOfBirth', 'Birthday']),
            telephone: modelValue(model, ['PatientPhone', 'Phone']),
            dateIntervention: modelValue(model, ['StartDate']) || cellBy(row, '[ng-class*="StartDate"]'),
            heureAppel: modelValue(model, ['StartHourForEnterprise', 'StartHour']) || cellBy(row, '[ng-class*="StartHourForEnterprise"]'),
            lieuIntervention: modelValue(model, ['DepartureAddress', 'PickupAddress']) || cellBy(row, '[ng-class*="DepartureAddress"]:not(.hide-gt-md)'),
            destination: modelValue(model, ['ArrivalAddress', 'DestinationAddress', 'Arrival', 'Destination']) || cellBy(row, '[ng-class*="Arrival"]'),
            motif: modelValue(model, ['Reason', 'Motif', 'TransportReason', 'Comment']),
            statut: cellBy(row, '[ng-if*="State"]'),
            organisme: cellBy(row, '[ng-class*="OrderOrganism"]'),
            vehicule: vehicleFromModel(model) || rowVehicle
          };
        };
        const encodedPayload = payload => {
          if (!payload.numeroIntervention && !payload.patient) {
            window.alert('Cette mission ne contient pas assez d’informations pour être recopiée.');
            return '';
          }
          const json = JSON.stringify(payload);
          return btoa(unescape(encodeURIComponent(json)));
        };
        const importPayload = payload => {
          const encoded = encodedPayload(payload);
          if (encoded) window.location.href = 'jaldeza-import://mission?payload=' + encodeURIComponent(encoded);
        };
        const openDetail = (row, rowVehicle) => {
          const payload = payloadFor(row, rowVehicle);
          if (!payload.numeroIntervention && !payload.patient) {
            window.alert('Cette ligne ne contient pas assez d’informations pour ouvrir la mission.');
            return;
          }
          sessionStorage.setItem(pendingKey, JSON.stringify(payload));
          const editCells = Array.from(row.querySelectorAll('td[ng-click]'))
            .filter(cell => /field\s*:\s*['\"]edit['\"]/.test(cell.getAttribute('ng-click') || ''));
          const visibleCells = editCells.filter(cell => {
            const rect = cell.getBoundingClientRect();
            const style = window.getComputedStyle(cell);
            return rect.width > 2 && rect.height > 2 && style.display !== 'none' && style.visibility !== 'hidden';
          });
          const rowMissionKey = missionKey(payload.numeroIntervention);
          const editCell = visibleCells.find(cell =>
            rowMissionKey && missionKey(cell.textContent) === rowMissionKey
          ) || visibleCells[0];
          if (!editCell) {
            window.alert('Impossible d’ouvrir automatiquement cette fiche RASSUR. Touchez la ligne de la mission, puis utilisez le bouton de recopie affiché dans sa fiche.');
            return '';
          }
          const scope = window.angular && (
            window.angular.element(editCell).scope() || window.angular.element(row).scope()
          );
          if (scope && scope.table && typeof scope.table.itemFieldClicked === 'function' && scope.c) {
            const event = {
              target: editCell,
              currentTarget: editCell,
              stopImmediatePropagation: () => {},
              preventDefault: () => {}
            };
            const invoke = () => scope.table.itemFieldClicked({ event, item: scope.c, field: 'edit' });
            if (scope.${'$'}root && scope.${'$'}root.${'$'}${'$'}phase) invoke();
            else if (typeof scope.${'$'}apply === 'function') scope.${'$'}apply(invoke);
            else invoke();
            return 'WAIT';
          }
          editCell.scrollIntoView({ block: 'center', inline: 'nearest' });
          const rect = editCell.getBoundingClientRect();
          return 'OPEN:' +
            (rect.left + rect.width / 2) + ':' +
            (rect.top + rect.height / 2) + ':' +
            window.innerWidth + ':' +
            window.innerHeight;
        };

        const valueByLabel = label => {
          const element = document.querySelector('[aria-label="' + label + '"]');
          return compact(element && (element.value || element.getAttribute('aria-valuetext') || element.textContent));
        };
        const detailPage = /\/interventions\/(primary|secondary)\//i.test(location.pathname);
        if (detailPage) {
          let pending = {};
          try { pending = JSON.parse(sessionStorage.getItem(pendingKey) || '{}'); } catch (_) {}
          const detailNumber = valueByLabel('Numéro SAMU');
          const detailVehicle = valueByLabel('Véhicule');
          if (!detailNumber || missionKey(detailNumber) !== missionKey(pending.numeroIntervention)) {
            pending = {};
            sessionStorage.removeItem(pendingKey);
          }
          const searchInputs = Array.from(document.querySelectorAll("input[ng-model*='searchText']"));
          const pickupAddress = compact(searchInputs[0] && searchInputs[0].value);
          const hospitalDestination = compact(searchInputs[1] && searchInputs[1].value);
          const clarification = valueByLabel('Précisions Adresse');
          const accessParts = [
            ['Escaliers', valueByLabel('Escaliers')],
            ['Étage', valueByLabel('Etage')],
            ['Digicode', valueByLabel('Digicode')],
            ['Chambre', valueByLabel('Chambre')]
          ].filter(([, value]) => value && !/^(NR|NON RENSEIGNE)$/i.test(value))
            .map(([label, value]) => label + ' : ' + value);
          const addressParts = [pickupAddress, clarification, ...accessParts].filter(Boolean);
          const observations = valueByLabel('Observations');
          const payload = {
            ...pending,
            numeroIntervention: valueByLabel('Numéro SAMU') || pending.numeroIntervention || '',
            nom: valueByLabel('Nom') || pending.nom || '',
            prenom: valueByLabel('Prénom') || pending.prenom || '',
            lieuIntervention: addressParts.join(' — ') || pending.lieuIntervention || '',
            destination: hospitalDestination || pending.destination || '',
            observations: observations || pending.observations || '',
            motif: observations || pending.motif || '',
            vehicule: detailVehicle || pending.vehicule || configuredVehicle
          };
          window.__jaldezaRassurAction = () => encodedPayload(payload);
          const oldPanel = document.getElementById('jaldeza-rassur-panel');
          if (oldPanel) oldPanel.remove();
          let detailNotice = document.getElementById('jaldeza-rassur-notice');
          if (!detailNotice) {
            detailNotice = document.createElement('div');
            detailNotice.id = 'jaldeza-rassur-notice';
            document.body.appendChild(detailNotice);
          }
          detailNotice.style.cssText = 'position:fixed;left:8px;right:8px;bottom:8px;box-sizing:border-box;pointer-events:none;z-index:2147483647;padding:8px;border-radius:9px;background:#052545;color:white;font:600 12px sans-serif;';
          detailNotice.textContent = 'Fiche détaillée prête — utilisez le bouton RECOPIER en haut.';
          return JSON.stringify({ state: 'detail', number: detailNumber, vehicle: detailVehicle });
        }

        // Le point de départ est toujours le champ Véhicule de RASSUR.
        // La ligne ne sert ensuite qu'à ouvrir la fiche rattachée à ce véhicule.
        vehicleControls.forEach(control => {
          const rowVehicle = compact(
            control.value || control.getAttribute('aria-valuetext') || control.textContent
          );
          if (!matchesVehicle(rowVehicle)) return;
          const row = control.closest('tr');
          if (!row || matchedRows.some(candidate => candidate.row === row)) return;
          matchedRows.push({ row, rowVehicle });
        });

        // Repli pour une éventuelle variante RASSUR qui n'exposerait pas
        // encore le champ Véhicule dans le DOM mais le conserverait dans son modèle.
        if (!matchedRows.length) {
          Array.from(document.querySelectorAll('tr')).forEach(row => {
            const rowVehicle = vehicleFromModel(rowModel(row));
            if (matchesVehicle(rowVehicle)) matchedRows.push({ row, rowVehicle });
          });
        }

        const selectedMission = wantedMission
          ? matchedRows.find(({ row, rowVehicle }) =>
              missionKey(payloadFor(row, rowVehicle).numeroIntervention) === wantedMission)
          : (matchedRows.length === 1 ? matchedRows[0] : null);
        if (selectedMission) {
          window.__jaldezaRassurAction = () =>
            openDetail(selectedMission.row, selectedMission.rowVehicle);
        }

      let notice = document.getElementById('jaldeza-rassur-notice');
        if (!notice) {
          notice = document.createElement('div');
          notice.id = 'jaldeza-rassur-notice';
          notice.style.cssText = 'position:fixed;left:8px;right:8px;bottom:8px;box-sizing:border-box;pointer-events:none;z-index:2147483647;padding:8px;border-radius:9px;background:#052545;color:white;font:600 12px sans-serif;';
          document.body.appendChild(notice);
        }
        notice.style.display = 'block';
        notice.textContent = selectedMission
          ? 'Mission actuelle détectée — utilisez le bouton OUVRIR MISSION en haut.'
          : 'Aucune mission unique vérifiable pour le véhicule ' + configuredVehicle;
        if (document.readyState !== 'complete' || !document.querySelector('table')) {
          return JSON.stringify({ state: 'loading' });
        }
        return JSON.stringify({ state: 'list', candidates: matchedRows.slice(0, 101).map(({ row, rowVehicle }) => {
          const item = payloadFor(row, rowVehicle);
          // Only dispatch metadata crosses the native bridge during detection.
          return { number: item.numeroIntervention, vehicle: rowVehicle, date: item.dateIntervention,
            status: item.statut, source: item.organisme };
        }) });
      })();
        """.trimIndent(),
    ) { result -> watchController?.snapshot(result) }
  }


  /**
   * Offers three choices by index: 0 reloads, 1 asks for confirmation before a session reset, and
   * 2 opens RASSUR_URL in an external browser. The menu is ignored while a reset is running.
   */
  private fun showConnectionOptions() {
    if (resettingSession || !::webView.isInitialized) return
    AlertDialog.Builder(this)
      .setTitle("Connexion RASSUR")
      .setItems(
        arrayOf(
          "Actualiser",
          "Nouvelle connexion / changer de compte",
          "Ouvrir dans le navigateur",
        ),
      ) { _, selected ->
        when (selected) {
          0 -> webView.reload()
          1 -> AlertDialog.Builder(this)
            .setTitle("Nouvelle connexion RASSUR")
            .setMessage(
              "Effacer la session du navigateur intégré sur cet appareil ? Vous devrez " +
                "saisir votre compte RASSUR. Les bilans, les photos et l’activation " +
                "JaldeZa sont conservés. La connexion dans Chrome reste indépendante.",
            )
            .setNegativeButton("Annuler", null)
            .setPositiveButton("RECONNECTER") { _, _ ->
              if (!resettingSession) {
                // The reset starts only here. The flag and the disabled button stop further
                // actions, and loading about:blank lets onPageFinished call clearRassurSession
                // once the site page is gone.
                resettingSession = true
                missionActionButton.isEnabled = false
                webView.stopLoading()
                webView.loadUrl("about:blank")
              }
            }
            .show()
          2 -> {
            // startActivity throws when no app can handle the URL; runCatching turns that into the
            // toast below.
            val opened = runCatching {
              startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RASSUR_URL)))
            }.isSuccess
            if (!opened) {
              Toast.makeText(this, "Aucun navigateur disponible.", Toast.LENGTH_LONG).show()
            }
          }
        }
      }
      .show()
  }

  /**
   * Deletes web storage, the HTTP cache, history and all cookies. recreate runs inside the cookie
   * callback after the removal has been flushed, giving a fresh activity with the same intent and
   * resettingSession back to false.
   */
  private fun clearRassurSession() {
    WebStorage.getInstance().deleteAllData()
    webView.clearCache(true)
    webView.clearHistory()
    CookieManager.getInstance().removeAllCookies { _ ->
      CookieManager.getInstance().flush()
      if (!isFinishing && !isDestroyed) recreate()
    }
  }

  /**
   * Shared by the action button and the import URL. Decodes Base64 as UTF-8, matching the script's
   * btoa over UTF-8 bytes, and returns silently on any decode or parse failure. The length check
   * counts decoded characters: {} at 2 is the smallest allowed, and anything over
   * MAX_MISSION_JSON_LENGTH is dropped.
   */
  private fun acceptMissionPayload(encodedPayload: String) {
    val decodedPayload = runCatching {
      val rawBytes = Base64.decode(encodedPayload, Base64.DEFAULT)
      String(rawBytes, Charsets.UTF_8)
    }.getOrDefault("")
    if (decodedPayload.length !in 2..MAX_MISSION_JSON_LENGTH) return

    val mission = runCatching { JSONObject(decodedPayload) }.getOrNull() ?: return

    // Only a payload with a mission number or a patient can continue.
    val hasIdentity = mission.optString("numeroIntervention").isNotBlank() ||
      mission.optString("patient").isNotBlank()
    if (!hasIdentity) return

    // In watch mode the controller must return true; a false result or a null controller blocks
    // the result with a toast.
    if (watchMode && watchController?.accepts(mission) != true) {
      Toast.makeText(this, "Recopie automatique non vérifiée : opération bloquée.", Toast.LENGTH_LONG).show()
      return
    }

    // The configured vehicle replaces the one read from the page.
    if (vehicle.isNotBlank()) mission.put("vehicule", vehicle)

    val acceptedPayload = mission.toString()

    // The caller receives the mission JSON and whether it came from watch mode; finish follows so
    // the result is delivered.
    setResult(
      Activity.RESULT_OK,
      Intent()
        .putExtra(EXTRA_MISSION_JSON, acceptedPayload)
        .putExtra(EXTRA_WATCH_MODE, watchMode),
    )
    Toast.makeText(this, "Mission RASSUR prête à vérifier.", Toast.LENGTH_SHORT).show()
    finish()
  }

  /**
   * Maps CSS coordinates to view pixels by the viewport ratio: cssX 200 in a 400-wide viewport on
   * a 1080-px-wide WebView gives x 540. A zero or negative viewport size, or a point outside the
   * view, shows a toast instead.
   */
  private fun tapWebViewAt(
    cssX: Float,
    cssY: Float,
    viewportWidth: Float,
    viewportHeight: Float,
  ) {
    if (!::webView.isInitialized || viewportWidth <= 0f || viewportHeight <= 0f) {
      Toast.makeText(this, "Impossible d’ouvrir cette mission RASSUR.", Toast.LENGTH_LONG).show()
      return
    }
    val x = cssX * webView.width / viewportWidth
    val y = cssY * webView.height / viewportHeight
    if (x !in 0f..webView.width.toFloat() || y !in 0f..webView.height.toFloat()) {
      Toast.makeText(this, "Impossible d’ouvrir cette mission RASSUR.", Toast.LENGTH_LONG).show()
      return
    }
    webView.requestFocus()
    // After 120 ms the tap is sent as a DOWN and an UP at the same point, with the UP stamped 80
    // ms later. Each event is recycled after dispatch, and focus is requested first.
    webView.postDelayed({
      val now = SystemClock.uptimeMillis()
      val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
      webView.dispatchTouchEvent(down)
      down.recycle()
      val up = MotionEvent.obtain(now, now + 80L, MotionEvent.ACTION_UP, x, y, 0)
      webView.dispatchTouchEvent(up)
      up.recycle()
    }, 120L)
  }

  companion object {
    /**
     * Extra keys shared with the caller for both the launch intent and the result intent.
     */
    const val EXTRA_VEHICLE = "rassur_vehicle"
    const val EXTRA_MISSION_NUMBER = "rassur_mission_number"
    const val EXTRA_WATCH_MODE = "rassur_watch_mode"
    const val EXTRA_DRAFT_EMPTY = "rassur_draft_empty"
    const val EXTRA_MISSION_JSON = "rassur_mission_json"
    private const val RASSUR_URL = "https://rassur.synovo.fr/interventions"
    private const val RASSUR_HOST = "rassur.synovo.fr"
    private const val RASSUR_HOST_ALT_1 = "www.rassur.synovo.fr"
    private const val RASSUR_HOST_ALT_2 = "m.rassur.synovo.fr"
    private val RASSUR_HOSTS = setOf(RASSUR_HOST, RASSUR_HOST_ALT_1, RASSUR_HOST_ALT_2)

    /**
     * Only the three exact hosts in RASSUR_HOSTS pass, after trimming and lowercasing; a null or
     * blank host, or any other subdomain, fails.
     */
    private fun isRassurHost(host: String?): Boolean {
      if (host.isNullOrBlank()) return false
      val normalized = host.trim().lowercase(Locale.ROOT)
      return RASSUR_HOSTS.any { it.equals(normalized, ignoreCase = true) }
    }
    private const val IMPORT_SCHEME = "jaldeza-import"
    private const val IMPORT_HOST = "mission"
    /**
     * Upper bound on the decoded payload length in characters, checked in acceptMissionPayload.
     */
    private const val MAX_MISSION_JSON_LENGTH = 20_000
  }
}
