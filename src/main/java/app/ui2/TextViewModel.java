/*
 * Holds an observable text value for views; setText forwards the string to postValue and postText
 * forwards it to setValue.
 */
package app.ui2;

import app.util.SingleEventLiveData;

import androidx.lifecycle.ViewModel;

public class TextViewModel extends ViewModel {
    public final SingleEventLiveData<String> text = new SingleEventLiveData<>();

    public SingleEventLiveData<String> getText() {
        return text;
    }

    public void setText(String text){
        this.text.postValue(text);
    }

    public void postText(String text){
        this.text.setValue(text);
    }


}
