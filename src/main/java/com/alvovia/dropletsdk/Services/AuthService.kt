/*
 * Tracks the signed-in Firebase user and runs the SDK's login and logout steps. addAuthListener
 * registers a Firebase auth-state callback. On sign-in it builds currentUser, restores a cached
 * copy, broadcasts the login, and then, after a forced token refresh, starts the FCM token upload,
 * the banned watch, settings, chat and user listeners. On sign-out the same callback clears the
 * cache and resets the other services. loginWithFB, loginWithPhone, logout and deleteAccount only
 * change Firebase's auth state or data, and rely on that callback for the session work.
 */
package com.alvovia.dropletsdk.Services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object AuthService {
    /**
     * Kept so addAuthListener can refuse a second registration and removeAuthListener can detach
     * the same instance.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Each call from loginWithPhone fills one of credential, verification id or error and passes
     * null for the other two.
     */
    var phoneVerificationHandler: PhoneVerificationHandler? = null

    /**
     * Set together with bannedListener while a banned watch is active and cleared together in
     * removeBannedListener.
     */
    private var bannedRef: DatabaseReference? = null

    private var bannedListener: ValueEventListener? = null

    // MARK: Properties
    var currentUser: User? = null

    private var authListener: AuthServiceListener? = null

    /**
     * Reads and writes go straight through to authListener.
     */
    var listener: AuthServiceListener?
        get() = this.authListener
        set(value) {
            this.authListener = value
        }

    /**
     * Without a currentUser no watch is started.
     */
    private fun addBannedListener() {
        val currentUser = currentUser ?: return
        bannedRef = FirebaseDatabase.getInstance().getReference("banned/${currentUser.uid}")

        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // getValue(false) returns the raw stored value, so only a stored boolean true
                // bans; a missing node gives null and a string "true" is not equal to true.
                val banned = snapshot.getValue(false) == true

                if (banned)
                    logout(null)
            }

            override fun onCancelled(error: DatabaseError) {

            }
        }
        bannedListener = valueListener

        // Firebase delivers the current value once right away, so a user already banned is logged
        // out as soon as the watch starts.
        bannedRef?.addValueEventListener(valueListener)


    }

    /**
     * Forces a server refresh of the ID token. Success runs completion. A FirebaseAuthException
     * with ERROR_USER_NOT_FOUND or ERROR_USER_DISABLED logs out instead, and other auth error
     * codes run neither. Non-auth failures still run completion, and with no Firebase user nothing
     * is called.
     */
    private fun checkToken(completion: () -> Unit) {
        val currentUser = FirebaseAuth.getInstance().currentUser

        if (currentUser != null) {
            currentUser.getIdToken(true)?.addOnSuccessListener {
                completion()
            }?.addOnFailureListener {
                if (it is FirebaseAuthException) {
                    when (it.errorCode) {
                        "ERROR_USER_NOT_FOUND", "ERROR_USER_DISABLED" -> this.logout()
                    }
                } else completion()
            }
        }
    }

    /**
     * Asks the Graph API for the current token's profile and copies name, birthday and gender onto
     * currentUser. Completion runs even when no JSON came back.
     */
    private fun loadFBProfile(completion: () -> Unit) {
        val request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken()
        ) { json, response ->
            response?.error
            json?.let {
                this.parseFirstName(json)

                // Birthday
                this.parseBirthday(json)

                // Gender
                if (this.currentUser?.gender == null)
                    this.parseGender(json)
            }
            completion()
        }
        val parameters = Bundle()
        parameters.putString("fields", "first_name,birthday,gender,work,education,picture.width(500).height(500)")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Expects month-first US dates, e.g. "07/04/1990" becomes July 4, 1990; a value in another
     * shape, such as a bare year, makes parse throw.
     */
    private fun parseBirthday(json: JSONObject) {
        if (json.isNull("birthday")) return

        val format = SimpleDateFormat("MM/dd/yyyy", Locale.US)

        currentUser?.birthdate = format.parse(json.getString("birthday"))
    }

    /**
     * "male" sets gender male and, if interestedIn is unset, interestedIn female; "female" mirrors
     * this; any other value leaves both unchanged.
     */
    private fun parseGender(json: JSONObject) {
        if (json.isNull("gender")) return

        when (json.getString("gender")) {
            "male" -> {
                currentUser?.gender = Gender.male.rawValue
                if (currentUser?.interestedIn == null)
                    currentUser?.interestedIn = Gender.female.rawValue
            }

            "female" -> {
                currentUser?.gender = Gender.female.rawValue
                if (currentUser?.interestedIn == null)
                    currentUser?.interestedIn = Gender.male.rawValue
            }
        }
    }

    private fun parseFirstName(json: JSONObject) {
        if (json.isNull("first_name")) return

        currentUser?.name = json.getString("first_name")
    }

    /**
     * Called only from the sign-out branch of the auth listener, after currentUser has been
     * nulled.
     */
    private fun clearSession() {
        ChatService.removeListeners()
        UserService.resetService()
        UserSettings.resetUserSettings()
        removeBannedListener()
    }

    private fun removeBannedListener() {
        // Reference and listener are dropped only when a listener exists, keeping the pair set or
        // unset together.
        bannedListener?.let {
            bannedRef?.removeEventListener(it)

            bannedListener = null
            bannedRef = null
        }
    }

    /**
     * Needs currentUser.uid, so it must run before the sign-out branch nulls currentUser.
     */
    private fun removeUserToken() {
        val userId = currentUser?.uid ?: return

        FirebaseDatabase.getInstance().getReference("user_tokens/$userId").removeValue()
    }

//  MARK: - Methods
    init {
        // Reading this property makes Kotlin initialise ConnectionService whenever AuthService is
        // first used.
        ConnectionService.connected
    }

    fun addAuthListener() {
        if (this.authStateListener != null) return
        this.authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val firebaseUser = firebaseAuth.currentUser

            if (firebaseUser != null) {
                // Reflection calls the first constructor of the configured user type with the uid
                // alone, so that constructor must take exactly one argument.
                this.currentUser = Configuration.userType.constructors.first().call(firebaseUser.uid)

                val sharedPreferences = DropletBaseApp.applicationContext().getSharedPreferences("DropletSharedPreferences", Context.MODE_PRIVATE)

                // A readable cache reports didLogin at once; an unreadable entry is deleted and
                // reported as loggedInLoadingUser, as is a missing one.
                if (sharedPreferences.contains(firebaseUser.uid)) {
                    try {
                        val json = sharedPreferences.getString(firebaseUser.uid, "")

                        val gson = Gson()

                        val map = gson.fromJson<HashMap<String, Any>>(json, object: TypeToken<HashMap<String, Any>>() {}.type)

                        this.currentUser?.updateWithObject(map)

                        this.listener?.didLogin()
                    }
                    catch (ex: Exception) {
                        val editor = sharedPreferences.edit()
                        editor.remove(firebaseUser.uid)
                        editor.apply()
                        this.listener?.loggedInLoadingUser()
                    }
                }
                else
                    this.listener?.loggedInLoadingUser()

                val intent = Intent(DropletConstants.userDidLoginBroadcast)
                LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext()).sendBroadcast(intent)

                // The remaining setup waits for the token check, so a deleted or disabled account
                // is logged out before any listener is attached.
                this.checkToken {
                    this.uploadFCMToken()
                    this.addBannedListener()
                    UserSettings.loadRemoteSettings()
                    ChatService.didLogin()
                    // The first callback records the sign-in time and reports the user loaded; the
                    // second rebroadcasts the update and stores the cached copy.
                    this.currentUser?.addUserListener({
                        this.currentUser?.updateLastSignin()
                        this.listener?.loadedCurrentUser()
                    }, {
                        val intentSub = Intent(DropletConstants.currentUserUpdatedBroadcast)
                        LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext()).sendBroadcast(intentSub)

                        this.currentUser?.storeCachedUser()
                    })
                }
            }
            else {
                // Uses the previous user's uid, so the cache entry is removed before currentUser
                // is set to null.
                val editor = DropletBaseApp.applicationContext().getSharedPreferences("DropletSharedPreferences", Context.MODE_PRIVATE).edit()
                editor.remove(this.currentUser?.uid)
                editor.apply()
                this.currentUser?.removeListeners()
                this.currentUser = null
                this.clearSession()

                val intent = Intent(DropletConstants.userDidLogoutBroadcast)
                LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext()).sendBroadcast(intent)

                // Every sign-out is reported with a null error, including a ban or a failed token
                // check.
                this.listener?.didLogoutWithError(null)
            }
        }

        // Firebase invokes a new auth-state listener right away with the current state, so an
        // existing session runs the sign-in branch immediately.
        FirebaseAuth.getInstance().addAuthStateListener(this.authStateListener!!)
        Log.d("DropletDebug", "Auth State Listener Added")
    }

    /**
     * With no user, completion gets null and nothing is deleted. Otherwise users/<uid> is removed,
     * a database error reaches completion as its message, and success continues into logout, which
     * passes null.
     */
    fun deleteAccount(completion: ((Error?) -> Unit)?) {
        val userId = this.currentUser?.uid
        if (userId == null) {
            completion?.invoke(null)
            return
        }

        FirebaseDatabase.getInstance().getReference("users/${userId}").removeValue { databaseError, _ ->
            if (databaseError != null) {
                completion?.invoke(Error(databaseError.message))
                return@removeValue
            }

            logout(completion)
        }
    }

    /**
     * The complete listener fires on both success and failure, so the profile load and
     * onComplete(null) follow either outcome. On failure the failure listener also calls
     * onComplete with the error.
     */
    fun loginWithFB(accessToken: String, onComplete: (Error?) -> Unit) {
        val credential = FacebookAuthProvider.getCredential(accessToken)
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener {
            this.loadFBProfile {
                onComplete(null)
            }
        }.addOnFailureListener {
            onComplete(Error(it.localizedMessage, it))
        }
    }

    /**
     * Gives the SDK 60 seconds to detect the code. onCodeSent hands the verification id to the
     * handler, and onVerificationCompleted also signs in directly with the credential.
     */
    fun loginWithPhone(phoneNumber: String) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
            // Executor that runs callbacks on the calling thread
                { runnable -> runnable.run() },
                object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                        phoneVerificationHandler?.receivedPhoneVerificationResult(null, verificationId, null)
                    }

                    override fun onVerificationCompleted(credential: PhoneAuthCredential?) {
                        phoneVerificationHandler?.receivedPhoneVerificationResult(credential, null, null)
                        if (credential != null) {

                            FirebaseAuth.getInstance().signInWithCredential(credential).addOnFailureListener {
                                phoneVerificationHandler?.receivedPhoneVerificationResult(null, null, Error(it.localizedMessage, it))
                            }.addOnSuccessListener { res ->
                                this@AuthService.listener?.didSignInWithAuthResult(res)
                            }
                        }
                    }

                    // The exception may be null, in which case the Error carries neither message
                    // nor cause.
                    override fun onVerificationFailed(exception: FirebaseException?) {
                        phoneVerificationHandler?.receivedPhoneVerificationResult(null, null, Error(exception?.localizedMessage, exception))
                    }
                }
        )
    }

    /**
     * Removes the FCM token first, while the uid is still known, then signs out of Firebase and
     * Facebook. The Firebase sign-out drives the auth listener's cleanup. Completion gets null at
     * once without waiting for the token removal.
     */
    fun logout(completion: ((Error?) -> Unit)? = null) {
        this.removeUserToken()
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        completion?.invoke(null)
    }

    /**
     * With no listener held, Firebase is not touched; clearing the field lets addAuthListener
     * register again.
     */
    fun removeAuthListener() {
        this.authStateListener ?.let {
            FirebaseAuth.getInstance().removeAuthStateListener(it)
        }

        this.authStateListener = null
    }

    /**
     * Does nothing without a token or a user. setValue replaces the whole node, so
     * user_tokens/<uid> holds only this token, e.g. {"abc": true}.
     */
    fun uploadFCMToken() {
        val token = FirebaseInstanceId.getInstance().token ?: return

        val userId = this.currentUser?.uid ?: return

        FirebaseDatabase.getInstance().getReference("user_tokens/$userId").setValue(mapOf(token to true))
    }
}
