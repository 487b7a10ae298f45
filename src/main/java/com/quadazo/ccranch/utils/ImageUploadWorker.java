/*
 * Uploads one file to the server as WorkManager background work. doWork takes an "ID" and a "PATH"
 * from the input data. The public sendFile reads the whole file into memory and hands the bytes to
 * the private overload, which posts them through ApiInterface.memoryFiles and waits for the reply.
 * An accepted upload shows a toast on the main thread. Any read or network error, or a refused
 * upload, comes back as IOException, which doWork turns into a failed result.
 */
package com.quadazo.ccranch.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.rest.ImageApiClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ImageUploadWorker extends Worker {
    /**
     * Key under which the success output carries its completion message.
     */
    private static final String WORK_RESULT = "work_result";
    public ImageUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();
        String id = inputData.getString("ID");
        String path = inputData.getString("PATH");
         try {
             sendFile(path,id);
        } catch (IOException e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        Data outputData = new Data.Builder().putString(WORK_RESULT,"Jobs Finished").build();
        // Success is reported only once the server has accepted the upload.
        return ListenableWorker.Result.success(outputData);

    }
    /**
     * The full file is buffered before sending, so memory use grows with the file's size.
     */
    public void sendFile(String pathUP,String id) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // Reads happen in 1 KB chunks. For example, a 2500-byte file arrives as 1024, 1024 and 452
        // bytes, then -1.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        // read returns -1 only at end of stream; any other count, including a short read, is
        // copied as is. The stream is closed however the copy ends.
        try (FileInputStream fileInputStream = new FileInputStream(pathUP)) {
            while ((len = fileInputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        }
        byte[] data = byteBuffer.toByteArray();
        // Resolves to the private byte[] overload, since the argument is now an array.
        sendFile(data,id);
    }
    private void sendFile(byte[] data, String id) throws IOException {
        RequestBody fbody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        ApiInterface apiService =
                ImageApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiService.memoryFiles(id, fbody);
        // The call runs on the worker's thread, so doWork reports whether the upload went through;
        // a network failure throws IOException.
        Response<JsonObject> response = call.execute();
        Log.e("UploadImage", "onResponse: " + response.body());
        if (response.body() != null && response.body().get("success").getAsBoolean()) {
            // A Toast must be created on a looper thread, so it is posted to the main looper
            // rather than shown from the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "" +getApplicationContext().getResources().getString(R.string.meomory_resource), Toast.LENGTH_SHORT).show());
        } else {
            // Retrofit gives a null body for a non-2xx status, so an HTTP 500 ends here as "Upload
            // refused: 500".
            throw new IOException("Upload refused: " + response.code());
        }
    }
}
