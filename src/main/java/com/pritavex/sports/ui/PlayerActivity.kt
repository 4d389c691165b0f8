package com.pritavex.sports.ui

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritavex.sports.R
import com.pritavex.sports.model.DataManager
import com.pritavex.sports.model.Event
import com.pritavex.sports.utils.SecurityUtils
import kotlin.math.abs

/**
 * Reproductor IPTV a pantalla completa basado en ExoPlayer.
 *
 * - Reproduce HLS (.m3u8, /live/, type=m3u) y el resto como progresivo.
 * - Si hay eventos cargados, construye una cola con todos los eventos
 *   (MediaItems con mediaId = id del evento) y la empieza por el evento pulsado.
 * - Pantalla siempre encendida mientras el player está en primer plano.
 * - Tap vuelve a mostrar el banner con el nombre del canal.
 * - Los errores de stream se muestran como Toast sin cerrar automáticamente.
 * - Menú Drawer lateral + Zapping con gestos (deslizar arriba/abajo o izq/der).
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var progressPlayer: ProgressBar
    private lateinit var tvChannelName: TextView
    private var player: ExoPlayer? = null

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var rvPlayerChannels: RecyclerView
    private lateinit var ivMenu: ImageView
    private lateinit var llChannelInfo: LinearLayout
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideInfoRunnable = Runnable {
        llChannelInfo.animate().alpha(0f).setDuration(500).start()
    }
    
    private lateinit var gestureDetector: GestureDetector

    private var streamUrl: String = ""
    private var channelName: String = ""

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Mantener la pantalla encendida durante la reproducción y usar modo inmersivo
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        progressPlayer = findViewById(R.id.progressPlayer)
        tvChannelName = findViewById(R.id.tvChannelName)

        // Setup UI components
        llChannelInfo = findViewById(R.id.llChannelInfo)
        drawerLayout = findViewById(R.id.drawerLayout)
        rvPlayerChannels = findViewById(R.id.rvPlayerChannels)
        ivMenu = findViewById(R.id.ivMenu)

        streamUrl = intent.getStringExtra("stream_url").orEmpty()
        // A missing name falls back to "Canal". It is used for the banner and for the fallback
        // event.
        channelName = intent.getStringExtra("channel_name") ?: "Canal"

        // The return skips initializePlayer and the listeners, so no player is built for an empty
        // URL.
        if (streamUrl.isBlank()) {
            Toast.makeText(this, "URL de stream no válida", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        tvChannelName.text = channelName
        
        setupDrawer()
        
        initializePlayer()
        
        // Iniciar el timer para esconder el banner de info
        hideHandler.postDelayed(hideInfoRunnable, 4000L)

        // Toque vuelve a mostrar el banner de info si está oculto
        playerView.setOnClickListener {
            // The hide runnable fades to 0, so below 0.5 means hidden. While the banner shows,
            // taps neither fade it nor restart its timer.
            if (llChannelInfo.alpha < 0.5f) {
                llChannelInfo.animate().alpha(0.9f).setDuration(300).start()
                hideHandler.removeCallbacks(hideInfoRunnable)
                hideHandler.postDelayed(hideInfoRunnable, 4000L)
            }
        }

        // Abrir Drawer
        ivMenu.setOnClickListener {
            drawerLayout.openDrawer(Gravity.START)
        }

        // Configurar el detector de gestos para Zapping Táctil
        setupGestures()
    }

    private fun setupGestures() {
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            private val SWIPE_THRESHOLD = 100
            private val SWIPE_VELOCITY_THRESHOLD = 100

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Without the starting event there is no distance to measure, so the fling is
                // ignored.
                if (e1 == null) return false
                
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                
                // The larger axis decides the direction. For example, diffX = -150 and diffY = 40
                // is horizontal, and leftward means next. Right or down goes to the previous item,
                // left or up to the next. Both thresholds must be exceeded: distance in pixels and
                // speed in pixels per second.
                if (abs(diffX) > abs(diffY)) {
                    // Desplazamiento Horizontal
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            player?.seekToPreviousMediaItem()
                        } else {
                            player?.seekToNextMediaItem()
                        }
                        return true
                    }
                } else {
                    // Desplazamiento Vertical
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            player?.seekToPreviousMediaItem()
                        } else {
                            player?.seekToNextMediaItem()
                        }
                        return true
                    }
                }
                return false
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Evitar que los gestos interfieran en el Drawer si ya está abierto
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            // Every event is fed to the detector before the views get it. Its result is ignored,
            // so a fling never blocks taps on the player or the menu.
            gestureDetector.onTouchEvent(ev)
        }
        // El evento se sigue entregando siempre a la jerarquía de vistas
        return super.dispatchTouchEvent(ev)
    }

    private fun setupDrawer() {
        val adapter = EventsAdapter { event ->
            // Buscamos el índice del evento en la lista global y saltamos
            val index = DataManager.allEvents.indexOfFirst { it.id == event.id }
            if (index >= 0) {
                // This index is only a queue position because initializePlayer adds one source per
                // event of allEvents, in the same order.
                player?.seekToDefaultPosition(index)
                drawerLayout.closeDrawer(Gravity.START)
            }
        }
        rvPlayerChannels.layoutManager = LinearLayoutManager(this)
        rvPlayerChannels.adapter = adapter

        // Organizar lista con cabeceras de categoría
        val items = mutableListOf<EventsAdapter.ListItem>()
        // groupBy keeps categories in order of first appearance and events in list order. Events
        // without a category go under "Deportes". The icon comes from the first event of each
        // group.
        val groupedEvents = DataManager.allEvents.groupBy { it.categoryName ?: "Deportes" }
        
        groupedEvents.forEach { (catName, catEvents) ->
            val icon = when(catEvents.firstOrNull()?.categoryIcon) {
                "soccer" -> "⚽"
                "basketball" -> "🏀"
                "football" -> "🏈"
                "hockey" -> "🏒"
                "tennis" -> "🎾"
                "boxing" -> "🥊"
                "racing" -> "🏎️"
                "baseball" -> "⚾"
                "trophy" -> "🏆"
                else -> "📺"
            }
            items.add(EventsAdapter.ListItem.Header("$icon $catName"))
            catEvents.forEach { items.add(EventsAdapter.ListItem.EventItem(it)) }
        }

        adapter.submitList(items)
    }

    @OptIn(UnstableApi::class)
    private fun initializePlayer() {
        val newPlayer = ExoPlayer.Builder(this)
            .build()
        playerView.player = newPlayer

        if (DataManager.allEvents.isNotEmpty()) {
            val mediaSources = ArrayList<MediaSource>()
            var startIndex = 0
            
            DataManager.allEvents.forEachIndexed { index, event ->
                if (event.streamUrl == streamUrl) {
                    startIndex = index
                }
                mediaSources.add(buildMediaSource(event))
            }
            // The queue follows DataManager.allEvents one-to-one, so queue index N is event N. The
            // drawer jump and the mediaId lookup both rely on this. startIndex is the last event
            // whose streamUrl equals the intent URL. If none match, playback starts at the first
            // event.
            newPlayer.setMediaSources(mediaSources, startIndex, 0L)
        } else {
            // Fallback en caso de abrir directamente la URL sin la lista de eventos cargada
            val dummyEvent = Event(
                0,
                channelName,
                channelName,
                streamUrl,
                null,
                null,
                null,
                null,
                null,
                null
            )
            // The single item gets id 0. It only gets a title from the list if an event with id 0
            // exists there.
            newPlayer.setMediaSource(buildMediaSource(dummyEvent))
        }
        
        newPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Obtenemos el evento zapeado usando el mediaId
                val eventId = mediaItem?.mediaId?.toIntOrNull()
                val currentEvent = DataManager.allEvents.find { it.id == eventId }
                
                if (currentEvent != null) {
                    tvChannelName.text = currentEvent.title
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                val isBuffering = state == Player.STATE_BUFFERING
                // The spinner shows only while buffering. Ready, ended and idle all hide it.
                progressPlayer.visibility =
                    if (isBuffering) View.VISIBLE else View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                // Mostramos el error como Toast y ocultamos el spinner; no cerramos la
                // actividad ni bloqueamos la UI.
                progressPlayer.visibility = View.GONE
                Toast.makeText(this@PlayerActivity,
                    "Error de reproducción: ${error.message}",
                    Toast.LENGTH_LONG).show()
            }
        })

        // Set before prepare so playback begins as soon as the first media is ready.
        newPlayer.playWhenReady = true
        newPlayer.prepare()
        // Assigned only after setup. Until then, gesture, drawer and lifecycle calls see null and
        // do nothing.
        player = newPlayer
    }

    /**
     * Construye un MediaSource ajustado al tipo del stream. HLS (.m3u8, /live/, type=m3u)
     * usa HlsMediaSource; el resto usa ProgressiveMediaSource.
     */
    @OptIn(UnstableApi::class)
    private fun buildMediaSource(event: Event): MediaSource {
        val url = event.streamUrl

        // User-Agent propio, timeouts generosos para tolerar conexiones lentas,
        // y follow redirects entre distintos protocolos (http -> https, etc).
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("BetancePlusSports/1.0")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true)

        // The id stored here is what onMediaItemTransition maps back to an event.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMediaId(event.id.toString())
            .build()

        // Heurística por extensión o path: si tiene pinta de HLS va por HlsMediaSource,
        // si no, por ProgressiveMediaSource.
        val isHls = url.contains(".m3u8", true) ||
                url.contains("/live/", true) ||
                url.contains("type=m3u", true)

        return if (isHls) {
            HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
        }
    }

    override fun onResume() {
        super.onResume()
        // Comprobación de seguridad al volver al reproductor
        SecurityUtils.checkSecurity(this)

        // Resumes after onPause or onStop cleared playWhenReady.
        player?.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        // Al minimizar el reproductor se pausa la reproducción
        player?.playWhenReady = false
    }

    override fun onStop() {
        super.onStop()
        // onPause already paused, but this keeps playback stopped on every path that leaves the
        // screen.
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending fade would otherwise run after the activity is gone.
        hideHandler.removeCallbacks(hideInfoRunnable)
        player?.release()
        // Cleared so a later onBackPressed or lifecycle call does not touch a released player.
        player = null
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Liberar el player antes de salir
        player?.release()
        // onDestroy then finds null and skips a second release.
        player = null
        super.onBackPressed()
    }
}
