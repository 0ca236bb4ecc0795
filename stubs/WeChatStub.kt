// Stand-in for the WeChat app under Robolectric: installed with the certificate that the SDK's own check
// expects (read out of that SDK class), it answers the SDK's auth request with a code and its state.
package stubs

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatStub {
    private val app get() = RuntimeEnvironment.getApplication()

    fun install() {
        val sdkClass = javaClass.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        val certificate = Regex("[0-9a-f]{1502}").find(String(sdkClass, Charsets.ISO_8859_1))!!.value
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
        })
    }

    /** Answers the last request sent to WeChat; returns the intent that the answer started. */
    fun answer(state: String? = null): Intent {
        val request = shadowOf(app).nextStartedActivity
        val bundle = Bundle()
        SendAuth.Resp().apply {
            // The WeChat app passes on a code issued by WeChat's servers; this code is only a
            // fresh local string, which StubServer accepts like any other non-empty code.
            code = "code" + System.nanoTime()
            this.state = state ?: SendAuth.Req(request.extras).state
        }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = request.getStringExtra("_mmessage_content")!!.replace("sendreq", "sendresp")
            this.bundle = bundle
        })
        return shadowOf(app).nextStartedActivity
    }
}
