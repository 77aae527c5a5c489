/*
 * Gson model of the provider configuration. It holds a title, the taxi companies listed under
 * "tm_keys", the API version, and an options block that turns Yandex Metrica analytics on or off
 * and carries its key. The title is also exposed through the Geolocated interface.
 */
package ru.zenrenix.taxophone.provider.vtm.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.zenrenix.taxophone.util.Geolocated;

/**
 * Тип: публичный
 * Описание: класс, содержащий в себе данные о конфигурации провайдера
 */
@SuppressWarnings("FieldCanBeLocal")
public class ProviderConfig implements Geolocated {

    @SerializedName("title")
    private String title;

    /**
     * No initializer is given, so this stays null rather than empty when the key is missing from
     * the JSON. Callers must check it before iterating.
     */
    @SerializedName("tm_keys")
    private ArrayList<TaxiCompany> tmKeys;

    @SerializedName("options")
    private Options options;

    /**
     * Version of the server API; 0 when "api_version" is absent.
     */
    @SerializedName("api_version")
    private double apiVersion;
    
    public ArrayList<TaxiCompany> getTmKeys() {
        return tmKeys;
    }

    public Options getOptions() {
        return options;
    }

    public double getApiVersion() {
        return apiVersion;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public class Options {
        
        // False when "use_yandex_metrika" is absent, and the key below is then null.
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetrika;

        @SerializedName("yandex_metrika_api_key")
        private String yandexMetrikaApiKey;

        public boolean getUseYandexMetrika() {
            return useYandexMetrika;
        }

        public String getYandexMetrikaApiKey() {
            return yandexMetrikaApiKey;
        }
    }
}
