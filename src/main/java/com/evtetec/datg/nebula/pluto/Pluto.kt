/*
 * Builds RxJava requests for screen layouts and the content modules inside them, and turns each
 * HTTP response into a typed model. A layout is fetched and parsed by toLayout. requestModules
 * then walks its modules one at a time, picks a request by module type, and swaps each result back
 * into the same mutable list. That in-place swap is why the parsed Layout can be returned
 * afterwards. The player variant runs a second pass for video and game players. Headers, service
 * URLs and device data are read from Guardians on every call, and failures pass through
 * handleApiError tagged with this component and an Element.
 */
package com.evtetec.datg.nebula.pluto

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.appendParameter
import com.evtetec.datg.nebula.config.authorizationHeader
import com.evtetec.datg.nebula.config.build
import com.evtetec.datg.nebula.config.configurationGuard
import com.evtetec.datg.nebula.config.handleApiError
import com.evtetec.datg.nebula.config.handleProfile403
import com.evtetec.datg.nebula.config.orDefaultOffset
import com.evtetec.datg.nebula.config.retryUponRequestFailure
import com.evtetec.datg.nebula.config.urlMap
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.pluto.model.AdList
import com.evtetec.datg.nebula.pluto.model.Layout
import com.evtetec.datg.nebula.pluto.model.LayoutModuleType
import com.evtetec.datg.nebula.pluto.model.module.About
import com.evtetec.datg.nebula.pluto.model.module.Activate
import com.evtetec.datg.nebula.pluto.model.module.AdMarker
import com.evtetec.datg.nebula.pluto.model.module.EventPlayer
import com.evtetec.datg.nebula.pluto.model.module.Feedback
import com.evtetec.datg.nebula.pluto.model.module.FreeText
import com.evtetec.datg.nebula.pluto.model.module.GamePlayer
import com.evtetec.datg.nebula.pluto.model.module.Guide
import com.evtetec.datg.nebula.pluto.model.module.Help
import com.evtetec.datg.nebula.pluto.model.module.ImageList
import com.evtetec.datg.nebula.pluto.model.module.LayoutModule
import com.evtetec.datg.nebula.pluto.model.module.Menu
import com.evtetec.datg.nebula.pluto.model.module.RedeemAction
import com.evtetec.datg.nebula.pluto.model.module.RedeemReward
import com.evtetec.datg.nebula.pluto.model.module.RedeemSurprise
import com.evtetec.datg.nebula.pluto.model.module.Schedule
import com.evtetec.datg.nebula.pluto.model.module.SearchTerms
import com.evtetec.datg.nebula.pluto.model.module.Slideshow
import com.evtetec.datg.nebula.pluto.model.module.TileGroup
import com.evtetec.datg.nebula.pluto.model.module.UserPoints
import com.evtetec.datg.nebula.pluto.model.module.UserProfiles
import com.evtetec.datg.nebula.pluto.model.module.VideoPlayer
import com.evtetec.datg.nebula.pluto.model.thememanifest.ThemeManifest
import com.evtetec.datg.nebula.pluto.param.FeedbackTicketParams
import com.evtetec.datg.nebula.pluto.param.LayoutModuleParams
import com.evtetec.datg.nebula.pluto.param.LayoutParams
import com.evtetec.datg.nebula.pluto.param.ThemeManifestParams
import com.evtetec.datg.rocket.RequestBody
import com.evtetec.datg.rocket.Response
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.RocketException
import com.evtetec.datg.rocket.ByteArrayUtils
import com.evtetec.datg.rocket.model

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.math.min

/**
 * Holds no mutable state of its own; everything that varies between calls is read from Guardians
 * when a request is built.
 */
object Pluto {
    /**
     * Header name that carries the profile id chosen in createGetRequest.
     */
    private const val DATG_PROFILE_ID = "DATG-PROFILE-ID"
    /**
     * Keys looked up through Guardians.getWebService to find configured endpoints. Feedback
     * submission uses an inline key rather than a constant here.
     */
    const val LAYOUT_WEB_SERVICE = "layout"
    const val LAYOUT_BY_ROUTE_WEB_SERVICE = "route-layout"
    const val MENU_WEB_SERVICE = "menu"
    const val THEME_MANIFEST_WEB_SERVICE = "theme"
    private const val LOCALE_PARAM = "locale"
    /**
     * Affiliate value bound into URLs when none is given. requestGuide uses it for null or empty
     * lists, requestSchedule and requestVideoPlayer use it as a default, and requestModules uses
     * it when affiliateId is null.
     */
    private const val NO_AFFILIATE = "-1"
    /**
     * Passed to every handleApiError call so errors from this object carry the same component tag.
     */
    private val component = Component.NEBULA_PLUTO

    /**
     * Common GET builder for module and layout URLs. It adds the app version and profile headers
     * only when their values are non-null, then adds the authorization header, creates the request
     * and wraps it with track(). All headers must be set on the builder before create() is called.
     */
    private fun createGetRequest(url: String, isParent: Boolean = false): Single<Response> {
        val rocket = Rocket.get(url)
        Guardians.version?.let { rocket.header("appversion", it) }
        // A oneId always wins. Otherwise isParent picks the parent profile: with oneId null,
        // isParent true and parentProfileId "p", the header is "p" even if profileId is set. Only
        // requestUserProfiles passes true.
        val profileId = Guardians.oneId ?: if (isParent) Guardians.parentProfileId else Guardians.profileId
        profileId?.let { rocket.header(DATG_PROFILE_ID, it) }
        rocket.authorizationHeader()
        return rocket.create().track()
    }

    /**
     * Resolves each module in order. concatMap subscribes to one module request at a time, so
     * results come back in list order. Each result replaces its original entry in layoutModules in
     * place, and the same list instance is returned. An empty input emits nothing, so lastOrError
     * ends with NoSuchElementException.
     */
    private fun requestModules(layoutModules: MutableList<LayoutModule>, moduleParams: LayoutModuleParams): Single<MutableList<LayoutModule>> =
            Observable.fromIterable(layoutModules)
                    .concatMap { module ->
                        val request = if (module.resource == null) {
                            // A group with no resource of its own still has its children resolved
                            // recursively, and the resolved list is written back to module.modules
                            // before the group itself is emitted.
                            if (module.type == LayoutModuleType.GROUP) {
                                requestModules(module.modules ?: arrayListOf(), moduleParams)
                                        .doOnSuccess { module.modules = it }
                            } else {
                                // Modules without a resource that are not groups pass through
                                // unchanged.
                                Single.just(module)
                            }
                        } else {
                            // Inside this block start, size, itemIds, itemId, startTime, endTime,
                            // offset and affiliateId all refer to fields of moduleParams.
                            with(moduleParams) {
                                // The null case was handled by the if branch above, so resource is
                                // non-null on this path.
                                val resource = module.resource!!
                                when (module.type) {
                                    LayoutModuleType.ABOUT -> requestAbout(resource)
                                    LayoutModuleType.ACTIVATE -> requestActivate(resource)
                                    LayoutModuleType.FEEDBACK -> requestFeedback(resource)
                                    LayoutModuleType.FREETEXT -> requestFreeText(resource)
                                    LayoutModuleType.HELP -> requestHelp(resource)
                                    // With a String argument this resolves to the URL overload of
                                    // requestMenu, not the service-configured one.
                                    LayoutModuleType.MENU -> requestMenu(resource)
                                    LayoutModuleType.SLIDE_SHOW -> requestSlideshow(resource)
                                    // These five types all parse as a TileGroup. They use start
                                    // and size from moduleParams and leave query at its default
                                    // empty string.
                                    LayoutModuleType.TILE_GROUP,
                                    LayoutModuleType.FAVORITE_LIST,
                                    LayoutModuleType.EVENT_LIST,
                                    LayoutModuleType.SEARCH_ELEMENTS,
                                    LayoutModuleType.PROMO_LIST -> requestTileGroup(resource, start, size)
                                    LayoutModuleType.HISTORY_LIST, LayoutModuleType.PROFILE_LIST -> requestProfileList(resource, start, size)
                                    LayoutModuleType.IMAGE_LIST -> requestImageList(resource, start, size, itemIds)
                                    LayoutModuleType.AVATAR -> requestAvatar(resource, start, size, itemId)
                                    LayoutModuleType.SEARCH_TERMS -> requestSearchTerms(resource, start, size)
                                    // A null affiliateId becomes NO_AFFILIATE here, because
                                    // requestSchedule takes a non-null affiliate.
                                    LayoutModuleType.SCHEDULE -> requestSchedule(resource, startTime, endTime, offset, affiliateId
                                            ?: NO_AFFILIATE)
                                    // A group with a resource ignores that URL and only resolves
                                    // its children, exactly like the resource-less group case.
                                    LayoutModuleType.GROUP -> requestModules(module.modules ?: arrayListOf(), moduleParams)
                                            .doOnSuccess { module.modules = it }
                                    LayoutModuleType.AD_MARKER -> requestAdMarker(resource)
                                    // Receives the whole params object, because
                                    // requestUserProfiles reads start and size from it itself.
                                    LayoutModuleType.USER_PROFILES -> requestUserProfiles(resource, moduleParams)
                                    LayoutModuleType.USER_POINTS -> requestUserPoints(resource)
                                    LayoutModuleType.USER_REWARDS,
                                    LayoutModuleType.USER_UNLOCKED_AVATARS -> requestImageList(resource, start,
                                            size, itemIds)
                                    LayoutModuleType.REDEEM_REWARD -> requestRedeemReward(resource)
                                    LayoutModuleType.REDEEM_ACTION -> requestRedeemAction(resource)
                                    LayoutModuleType.REDEEM_SURPRISE -> requestRedeemSurprise(resource, moduleParams)
                                    // Types not listed, including VIDEO_PLAYER and GAME_PLAYER,
                                    // fall to else and are left as is. The player pass resolves
                                    // those two later.
                                    LayoutModuleType.EVENT_PLAYER -> requestEventPlayer(resource)
                                    else -> Single.just(module)
                                }
                            }
                        }
                        // cast unifies the different model Singles as LayoutModule. onErrorReturn
                        // sits below it, so a failed request or a failed cast both yield the
                        // original module instead of failing the whole list. Only Oops errors are
                        // recorded on module.error; other throwables are dropped. Each inner
                        // request subscribes on the io scheduler.
                        request.toObservable()
                                .cast(LayoutModule::class.java)
                                .onErrorReturn { throwable: Throwable ->
                                    if (throwable is Oops) module.error = throwable
                                    module
                                }
                                .subscribeOn(Schedulers.io())
                    }
                    .map { result ->
                        var index = layoutModules.indexOfFirst { it.id == result.id }
                        val resource = layoutModules[index].resource
                        val selected = layoutModules[index].selected
                        val condition = layoutModules[index].condition
                        val type = layoutModules[index].type
                        // Store the result before restoring fields, since the restore lines write
                        // through the new list entry.
                        layoutModules[index] = result
                        layoutModules[index].type = type
                        layoutModules[index].selected = selected
                        layoutModules[index].resource = resource
                        layoutModules[index].condition = condition
                    }
                    .lastOrError()
                    .map { layoutModules }

    /**
     * Make modules requests for player layout
     * On layout completion resolve video and game player modules.
     */
    private fun Single<Layout>.requestPlayerModules(moduleParams: LayoutModuleParams): Single<Layout> =
            flatMap { layout ->
                if (layout.modules != null) {
                    // The first pass resolves ordinary modules in place. The second pass then goes
                    // over the same list for player modules. It uses flatMapSingle, so these
                    // requests can run concurrently and finish in any order, which is why each
                    // result is placed by id rather than by position. A non-null but empty module
                    // list makes lastOrError fail.
                    requestModules(layout.modules!!, moduleParams)
                            .map { layout }
                            .flatMap({ moduleLayout ->
                                Observable.fromIterable(moduleLayout.modules!!)
                                        .flatMapSingle { module ->
                                            val resource = module.resource
                                            // Only VIDEO_PLAYER and GAME_PLAYER modules with a
                                            // resource are fetched, through their single-URL
                                            // overloads. Everything else is re-emitted unchanged.
                                            if (resource != null) {
                                                when (module.type) {
                                                    LayoutModuleType.VIDEO_PLAYER -> requestVideoPlayer(resource)
                                                    LayoutModuleType.GAME_PLAYER -> requestGamePlayer(resource)
                                                    else -> Single.just(module)
                                                }
                                            } else {
                                                Single.just(module)
                                            }
                                        }.map {
                                            // Only resource is carried over to the player model
                                            // here, unlike the first pass, which also restores
                                            // type, selected and condition.
                                            val index = moduleLayout.modules?.indexOfFirst { module -> module.id == it.id }
                                            val oldResource = if (index != null) moduleLayout.modules?.get(index)?.resource else null
                                            if (index != null) {
                                                moduleLayout.modules?.set(index, it)
                                                moduleLayout.modules?.get(index)?.resource = oldResource
                                            }
                                            moduleLayout
                                        }.lastOrError()
                            })
                } else {
                    // A layout with no modules skips both passes but still goes through
                    // handleApiError below.
                    Single.just(layout)
                }
            }.handleApiError(component, Element.LAYOUT_REQUEST)

    /**
     * This and the other single-URL module requests share one shape: a GET with profile headers,
     * the body parsed into the named model class, and errors tagged with the module's Element.
     */
    @JvmOverloads
    @JvmStatic
    fun requestAbout(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(About::class.java)
            .handleApiError(component, Element.ABOUT_REQUEST)

    @JvmOverloads
    @JvmStatic
    fun requestActivate(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(Activate::class.java)
            .handleApiError(component, Element.ACTIVATE_REQUEST)


    /**
     * Posts the marker's params, or an empty string when they are null, as a URL-encoded form to
     * the ad resource. It adds only the app version header, with no profile or authorization
     * header. A missing adResource gives a Single that errors with EMPTY_AD_ASSET instead of
     * throwing at call time.
     */
    @JvmStatic
    fun requestAdList(adMarker: AdMarker): Single<AdList> =
            adMarker.adResource?.let {
                val rocket = Rocket.post(it)
                        .body(adMarker.params ?: "", RequestBody.Type.URL_ENCODED)
                Guardians.version?.let { version -> rocket.header("appversion", version) }
                rocket.create()
                        .track()
                        .model(AdList::class.java)
                        .handleApiError(component, Element.ADS_REQUEST)
            } ?: Single.error(Oops("AdMarker's resource is null.", IllegalArgumentException(), component,
                    Element.ADS_REQUEST, ErrorCode.EMPTY_AD_ASSET))

    @JvmOverloads
    @JvmStatic
    fun requestAdMarker(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(AdMarker::class.java)
            .handleApiError(component, Element.AD_MARKER_REQUEST)

    /**
     * Binds paging placeholders into the module URL. {item-id} is bound only when itemId is
     * non-null.
     */
    @JvmOverloads
    @JvmStatic
    fun requestAvatar(moduleUrl: String, start: Int = 0, size: Int = 10, itemId: String?): Single<ImageList> {
        val bindings = hashMapOf<String, String>()
        bindings["{start}"] = start.toString()
        bindings["{size}"] = size.toString()
        itemId?.let { bindings["{item-id}"] = it }
        val url = moduleUrl.urlMap(bindings)
        return createGetRequest(url)
                .model(ImageList::class.java)
                .handleApiError(component, Element.IMAGE_LIST_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestEventPlayer(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(EventPlayer::class.java)
            .handleApiError(component, Element.DEFAULT_MODULE_REQUEST)

    @JvmOverloads
    @JvmStatic
    fun requestFeedback(moduleUrl: String) =
            createGetRequest(moduleUrl)
                    .model(Feedback::class.java)
                    .handleApiError(component, Element.FEEDBACK_REQUEST)

    @JvmOverloads
    @JvmStatic
    fun requestFreeText(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(FreeText::class.java)
            .handleApiError(component, Element.FREE_TEXT_REQUEST)

    @JvmOverloads
    @JvmStatic
    fun requestGamePlayer(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(GamePlayer::class.java)
            .handleApiError(component, Element.GAMEPLAYER_REQUEST)

    /**
     * Kotlin evaluates defaults at call time and in order, so the default endTime derives from the
     * startTime just passed, and the default offset is the current zone offset.
     */
    @JvmOverloads
    @JvmStatic
    fun requestGuide(moduleUrl: String,
                     startTime: String,
                     endTime: String = startTime.trimHoursMinutes(),
                     offset: String = SimpleDateFormat("Z", Locale.US).format(Date()),
                     affiliateIds: List<String>? = null): Single<Guide> {
        // With null or empty ids the value is NO_AFFILIATE. With ["a","b"] it is "a,b".
        val affiliates = affiliateIds?.let {
            if (it.isEmpty()) NO_AFFILIATE
            else it.joinToString(",")
        } ?: NO_AFFILIATE

        // The offset is URL-encoded because an offset such as "+0530" contains a plus sign, which
        // URLEncoder turns into %2B so it is not read as a space.
        val url = moduleUrl.urlMap(mapOf(
                "{starttime}" to startTime,
                "{endtime}" to endTime,
                "{offset}" to URLEncoder.encode(offset, "UTF-8"),
                "{affiliate}" to affiliates))
        return createGetRequest(url)
                .model(Guide::class.java)
                .handleApiError(component, Element.GUIDE_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestHelp(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(Help::class.java)
            .handleApiError(component, Element.HELP_REQUEST)

    /**
     * Shares both the request and the Element tag with requestProfileList.
     */
    @JvmOverloads
    @JvmStatic
    fun requestHistoryList(moduleUrl: String, start: Int = 0, size: Int = 10) = requestProfileList(moduleUrl, start, size)

    /**
     * Like the other paged requests, but it also binds the item ids as one comma-joined value
     * under {itemids}.
     */
    @JvmOverloads
    @JvmStatic
    fun requestImageList(moduleUrl: String, start: Int = 0, size: Int = 10,
                         itemIds: List<String>? = null): Single<ImageList> {
        val bindings = hashMapOf<String, String>()
        bindings["{start}"] = start.toString()
        bindings["{size}"] = size.toString()
        bindings["{itemids}"] = StringListUtils.commaSeparate(itemIds)
        val urlWithParams = moduleUrl.urlMap(bindings)
        return createGetRequest(urlWithParams)
                .model(ImageList::class.java)
                .handleApiError(component, Element.IMAGE_LIST_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestLayout(layoutParams: LayoutParams, layoutModuleParams: LayoutModuleParams): Single<Layout> {
        // The route flag only chooses which configured service describes the request. The rest of
        // the chain is shared.
        val service = if (layoutParams.isByRoute) Guardians.getWebService(LAYOUT_BY_ROUTE_WEB_SERVICE) else Guardians.getWebService(LAYOUT_WEB_SERVICE)
        // When configurationGuard returns a Single, that is returned in place of the request.
        // Otherwise service!! assumes the service is present. The request is built with the parent
        // brand of the channel, retried on failure, parsed, and then its modules are resolved.
        return service.configurationGuard(layoutParams, component, Element.LAYOUT_PARAMS)
                ?: Rocket.build(layoutParams, service!!, brand = Brand.getParentBrand(layoutParams.channel))
                        .create()
                        .retryUponRequestFailure()
                        .track()
                        .toLayout()
                        .flatMap { layout ->
                            if (layout.modules != null) {
                                // Modules are mutated in place, so mapping back to the same layout
                                // object returns the resolved modules.
                                requestModules(layout.modules!!, layoutModuleParams)
                                        .map { layout }
                            } else {
                                Single.just(layout)
                            }
                        }
                        .handleApiError(component, Element.LAYOUT_REQUEST)
    }

    /**
     * Service-configured variant built from params. Module resolution uses the URL overload below
     * instead.
     */
    @JvmOverloads
    @JvmStatic
    fun requestMenu(moduleParams: LayoutModuleParams): Single<Menu> {
        val service = Guardians.getWebService(MENU_WEB_SERVICE)
        return service.configurationGuard(moduleParams, component, Element.MENU_REQUEST)
                ?: Rocket.build(moduleParams, service!!)
                        .create()
                        .track()
                        .model(Menu::class.java)
                        .handleApiError(component, Element.MENU_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestMenu(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(Menu::class.java)
            .handleApiError(component, Element.MENU_REQUEST)

    /**
     * Always uses the plain layout service with no route choice and no brand argument, then runs
     * both module passes through requestPlayerModules.
     */
    @JvmOverloads
    @JvmStatic
    fun requestPlayerLayout(layoutParams: LayoutParams, layoutModuleParams: LayoutModuleParams): Single<Layout> {
        val service = Guardians.getWebService(LAYOUT_WEB_SERVICE)
        return service.configurationGuard(layoutParams, component,
                Element.LAYOUT_PARAMS) ?: Rocket.build(layoutParams, service!!)
                .create()
                .retryUponRequestFailure()
                .track()
                .toLayout()
                .requestPlayerModules(layoutModuleParams)
    }

    /**
     * The URL variant has no retry step. Error tagging comes from requestPlayerModules.
     */
    @JvmOverloads
    @JvmStatic
    fun requestPlayerLayout(url: String, layoutModuleParams: LayoutModuleParams) =
            createGetRequest(url)
                    .toLayout()
                    .requestPlayerModules(layoutModuleParams)

    /**
     * Fills only {start} and {size}. The defaults 0 and 10 request the first ten items.
     */
    @JvmOverloads
    @JvmStatic
    fun requestProfileList(moduleUrl: String, start: Int = 0, size: Int = 10): Single<TileGroup> {
        val bindings = hashMapOf<String, String>()
        bindings["{start}"] = start.toString()
        bindings["{size}"] = size.toString()
        val url = moduleUrl.urlMap(bindings)
        return createGetRequest(url)
                .model(TileGroup::class.java)
                .handleApiError(component, Element.PROFILE_LIST_REQUEST)
    }

    /**
     * Same module resolution as the params version, but fetched directly by URL and without retry.
     */
    @JvmOverloads
    @JvmStatic
    fun requestLayout(url: String, layoutModuleParams: LayoutModuleParams) =
            createGetRequest(url)
                    .toLayout()
                    .flatMap { layout ->
                        if (layout.modules != null) {
                            requestModules(layout.modules!!, layoutModuleParams)
                                    .map { layout }
                        } else {
                            Single.just(layout)
                        }
                    }
                    .handleApiError(component, Element.LAYOUT_REQUEST)

    @JvmStatic
    fun requestRedeemAction(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(RedeemAction::class.java)
            .handleApiError(component, Element.REDEEM_ACTION_REQUEST)

    @JvmStatic
    fun requestRedeemReward(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(RedeemReward::class.java)
            .handleApiError(component, Element.REDEEM_REWARD_REQUEST)

    /**
     * Binds only {offset}, taken from params and passed through orDefaultOffset.
     */
    @JvmStatic
    fun requestRedeemSurprise(moduleUrl: String, params: LayoutModuleParams): Single<RedeemSurprise> {
        val url = moduleUrl.urlMap(mapOf(
                "{offset}" to params.offset.orDefaultOffset()))
        return createGetRequest(url)
                .model(RedeemSurprise::class.java)
                .handleApiError(component, Element.REDEEM_SURPRISE_REQUEST)
    }

    /**
     * Each null argument falls back to a default computed from the current time.
     */
    @JvmOverloads
    @JvmStatic
    fun requestSchedule(moduleUrl: String, startTime: String?, endTime: String?,
                        offset: String?, affiliate: String = NO_AFFILIATE): Single<Schedule> {
        // HH is hour-in-day 0 to 23, so 00:30 formats as 0030 in the time part.
        val dateFormatter = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
        // A new calendar set to now in the default time zone. The start default is formatted
        // before the calendar is moved.
        val calendar = GregorianCalendar()
        val defaultStartTime = dateFormatter.format(calendar.time)
        // Moves the calendar one day ahead, so the default window is the next 24 hours.
        calendar.add(Calendar.DATE, 1)
        val defaultEndTime = dateFormatter.format(calendar.time)
        val offsetFormatter = SimpleDateFormat("Z", Locale.US)
        // The default offset is read after the move, so it reflects the zone offset one day ahead,
        // which differs only across a daylight-saving change.
        val defaultOffset = offsetFormatter.format(calendar.time)
        val bindings = hashMapOf<String, String>()
        bindings["{starttime}"] = startTime ?: defaultStartTime
        bindings["{endtime}"] = endTime ?: defaultEndTime
        // Encoded for the same reason as in requestGuide, so a leading plus survives in the query
        // string.
        bindings["{offset}"] = URLEncoder.encode(offset ?: defaultOffset, "UTF-8")
        bindings["{affiliate}"] = affiliate
        val url = moduleUrl.urlMap(bindings)
        return createGetRequest(url)
                .model(Schedule::class.java)
                .handleApiError(component, Element.SCHEDULE_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestSearchTerms(moduleUrl: String, start: Int = 0, size: Int = 10): Single<SearchTerms> {
        val bindings = hashMapOf<String, String>()
        bindings["{start}"] = start.toString()
        bindings["{size}"] = size.toString()
        val urlWithParams = moduleUrl.urlMap(bindings)
        return createGetRequest(urlWithParams)
                .model(SearchTerms::class.java)
                .handleApiError(component, Element.SEARCH_TERMS_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestSlideshow(moduleUrl: String) =
            createGetRequest(moduleUrl)
                    .model(Slideshow::class.java)
                    .handleApiError(component, Element.SLIDESHOW_REQUEST)

    @JvmOverloads
    @JvmStatic
    fun requestThemeManifest(): Single<ThemeManifest> {
        // The device id is read once into params, so the guard check and the URL substitution see
        // the same value.
        val params = ThemeManifestParams().apply {
            deviceId = Guardians.device
        }
        val service = Guardians.getWebService(THEME_MANIFEST_WEB_SERVICE)
        return service.configurationGuard(params, component, Element.DEFAULT) ?: run {
            // Substitutes the device id into the configured URL. Both !! assume the guard returns
            // null only when the url and deviceId are present.
            val url = service!!.url?.replace("%DEVICEID%", params.deviceId!!)
            createGetRequest(url!!)
                    .model(ThemeManifest::class.java)
                    .handleApiError(component, Element.DEFAULT)
        }
    }

    /**
     * Returns the raw Response without model parsing, so callers get the asset bytes themselves.
     */
    @JvmOverloads
    @JvmStatic
    fun requestThemeManifestItem(assetUrl: String) =
            createGetRequest(assetUrl).handleApiError(component, Element.DEFAULT)

    /**
     * The default empty query binds {query} to an empty string rather than leaving it out.
     */
    @JvmOverloads
    @JvmStatic
    fun requestTileGroup(moduleUrl: String, start: Int = 0, size: Int = 10, query: String = ""): Single<TileGroup> {
        val bindings = hashMapOf<String, String>()
        bindings["{start}"] = start.toString()
        bindings["{size}"] = size.toString()
        bindings["{query}"] = query
        val url = moduleUrl.urlMap(bindings)
        return createGetRequest(url)
                .model(TileGroup::class.java)
                .handleApiError(component, Element.TILEGROUP_REQUEST)
    }

    @JvmOverloads
    @JvmStatic
    fun requestUserPoints(moduleUrl: String) = createGetRequest(moduleUrl)
            .model(UserPoints::class.java)
            .handleApiError(component, Element.USER_POINTS_REQUEST)

    /**
     * Paging comes from the params object rather than separate arguments.
     */
    @JvmOverloads
    @JvmStatic
    fun requestUserProfiles(moduleUrl: String, layoutModuleParams: LayoutModuleParams): Single<UserProfiles> {
        val bindings = hashMapOf<String, String>()
        bindings["{start}"] = layoutModuleParams.start.toString()
        bindings["{size}"] = layoutModuleParams.size.toString()

        val url = moduleUrl.urlMap(bindings)
        // Passes isParent so the parent profile header is used when no oneId is set.
        // handleProfile403 runs after the generic error handling.
        return createGetRequest(url, true)
                .model(UserProfiles::class.java)
                .handleApiError(component, Element.GET_PROFILES)
                .handleProfile403()
    }

    @JvmOverloads
    @JvmStatic
    fun requestVideoPlayer(moduleUrl: String, videoUrl: String?, affiliate: String? = null,
                           locale: String? = null): Single<VideoPlayer> {
        val bindings = hashMapOf<String, String>()
        // {video} is bound only when videoUrl is non-null. {affiliate} always gets a value,
        // defaulting to NO_AFFILIATE.
        videoUrl?.let { bindings["{video}"] = it }
        bindings["{affiliate}"] = affiliate ?: NO_AFFILIATE
        val url = moduleUrl.urlMap(bindings)
        // The locale is appended after placeholder binding, so it applies to the final URL.
        val moduleUrlWithLocale = url.appendParameter(LOCALE_PARAM, locale)
        return createGetRequest(moduleUrlWithLocale)
                .model(VideoPlayer::class.java)
                .handleApiError(component, Element.VIDEOPLAYER_REQUEST)
    }

    /**
     * Single-URL form used by the player module pass.
     */
    @JvmOverloads
    @JvmStatic
    fun requestVideoPlayer(moduleUrl: String) =
            createGetRequest(moduleUrl).model(VideoPlayer::class.java)
                    .handleApiError(component, Element.VIDEOPLAYER_REQUEST)

    @JvmOverloads
    @JvmStatic
    fun submitFeedback(params: FeedbackTicketParams): Single<Response> {
        // Posts the ticket as JSON to the configured endpoint. It adds no app version or profile
        // headers and returns the raw Response.
        val service = Guardians.getWebService("create-feedback-ticket")
        return service.configurationGuard(params, component, Element.FEEDBACK_SUBMISSION)
                ?: Rocket.post(service!!.url)
                        .body(params.toJson().toString(), RequestBody.Type.JSON)
                        .create()
                        .track()
                        .handleApiError(component, Element.FEEDBACK_SUBMISSION)
    }

    /**
     * Parses the response body bytes into a JSON object and wraps it in a Layout. The Layout's
     * resource is set to the URL the response came from.
     */
    private fun Single<Response>.toLayout(): Single<Layout> =
            map { response ->
                val json = response.body
                if (json != null) {
                    ByteArrayUtils.decodeJsonObject(json)?.let {
                        // return@map leaves the lambda early with the built Layout, so the throw
                        // below runs only when the body or the decoded JSON is null.
                        return@map Layout(it).apply { resource = response.requestUrl }
                    }
                }
                // Throwing inside map turns into an error signal on the Single, which the callers'
                // handleApiError then processes.
                throw RocketException("Response body is null: $response")
            }

    /**
     * Cuts a yyyyMMdd-HHmm value down to its date part.
     */
    private fun String.trimHoursMinutes(): String {
        // Keeps only the leading yyyyMMdd part, dropping hours and minutes
        val truncateAt = min(length, "yyyyMMdd".length)
        // The min keeps short input whole: "abc" stays "abc", while a 13-character value keeps its
        // first 8 characters.
        return this.substring(0, truncateAt)
    }
}
