/*
 * Declares one multipart POST to screenshot/upload, relative to the Retrofit base URL, with six
 * named text parts and an image part that carries its own part name. The returned Call sends
 * nothing until it is executed or enqueued, and its reply is read as UploadResponse.
 */
package network;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {
    @Multipart
    @POST("screenshot/upload")
    Call<UploadResponse> upload(@Part("user_identifier") String userIdentifier,
                                @Part("integration_type") String integrationType,
                                @Part("timestamp") String timestamp,
                                @Part("hash") String hash,
                                @Part("extra_data") String extraData,
                                @Part("device_info") String deviceInfo,
                                @Part MultipartBody.Part image);
}
