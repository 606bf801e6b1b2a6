package com.evtetec.datg.novacorps.auth

import android.content.Context
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.novacorps.auth.models.PreauthorizedResource
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import io.reactivex.Single

interface AuthorizationWorkflow {

  /**
   * Determines if the user is allowed to access the provided video.
   *
   * @param context The current application context
   * @param userId The id of the user
   * @param videoId The id of the video to be requested
   * @param authToken Authorization token
   * @param ratingScheme The scheme for rating content
   * @param secret Secret key to authorize
   */
  @Throws(Oops::class, UnsupportedEncodingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
  fun authorizeVideo(context: Context, userId: String, videoId: String, authToken: String, ratingScheme: RatingScheme, secret: String): Single<out AuthorizationStatus>

  /**
   * Checks if the user is preauthorized for each of the resources.
   *
   * This function does not return an [AuthorizationStatus], as no [AuthorizationToken] is returned. The user is
   * either allowed to each of the given resources, or the resource is denied, giving a [PreauthorizedResource] object
   * that indicates, for each of the provided resources, the access decision for the user.
   *
   * @param context The current application [Context]
   * @param resources List of resources
   * @param timeoutMs Timeout time in milliseconds
   * @param passThrough whether each resource should be reported as preauthorized instead of failing when
   * timeoutMs is exceeded
   */
  @Throws(Oops::class, UnsupportedEncodingException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
  fun checkPreauthorizedResources(context: Context, resources: List<Brand>, timeoutMs: Long? = null,
                                  passThrough: Boolean = false): Single<List<PreauthorizedResource>>

}
