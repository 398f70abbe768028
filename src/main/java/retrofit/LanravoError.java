/*
 * Wraps a RetrofitError and, at construction, parses its response body with the shared Gson
 * instance into an array of error models. If that fails, it logs the failure and leaves the array
 * null.
 */
package retrofit;

import com.lanravo.Lanravo;
import com.lanravo.model.Error;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.client.Response;
import retrofit.converter.Converter;

public class LanravoError extends RetrofitError {

    private Error[] errors;

    public LanravoError(RetrofitError aError) {
        // The converter is passed as null because the body is parsed with Gson here rather than
        // through Retrofit's converter.
        this(aError.getMessage(), aError.getUrl(), aError.getResponse(), null, aError.getSuccessType(), aError.getKind(), aError.getCause());
    }

    LanravoError(String message, String url, Response response, Converter converter, Type successType, Kind kind, Throwable exception) {
        super(message, url, response, converter, successType, kind, exception);
        try {
            // With no response, for example after a timeout, getResponse() is null and the
            // NullPointerException branch below runs.
            errors = Lanravo.GSON.fromJson(new InputStreamReader(getResponse().getBody().in()), Error[].class);
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not parse errors");
        } catch(NullPointerException e){
            ContraUtils.log(getClass().getSimpleName(), "e", "RetrofitError null, probably caused by timeout");
        } catch(Exception e){
            ContraUtils.log(getClass().getSimpleName(), "e", "New retrofit error...");
            e.printStackTrace();
        }
    }

    /**
     * Null whenever parsing failed.
     */
    public Error[] getErrors() {
        return errors;
    }
}
