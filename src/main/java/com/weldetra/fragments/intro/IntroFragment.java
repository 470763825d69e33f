/*
 * Hosts the entry screen's accordion menu of three IntroMenuItem rows (email login, Facebook and
 * registration), which onCreateView creates and adds to the intro_menu holder in array order. show
 * opens the chosen row, closes the rest and remembers the chosen row as current; reset returns
 * every row to its default state. The fragment also relays what the rows need from outside: a
 * picked image goes to the registration row, Facebook activity results go to the current row, and
 * a completed login goes to MainActivity.showHome.
 */
package com.weldetra.fragments.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.MainActivity;
import com.weldetra.fragments.intro.menu.FacebookConnect;
import com.weldetra.fragments.intro.menu.IntroMenuItem;
import com.weldetra.fragments.intro.menu.Login;
import com.weldetra.fragments.intro.menu.Register;

public class IntroFragment extends Fragment {
    private View viewFragment;

    private IntroMenuItem currentItem;
    private final MainActivity mainActivity;

    private LinearLayout menuHolder;
    private IntroMenuItem[] itens;
    private Login login;
    private Register register;
    private FacebookConnect facebook;

    public IntroFragment(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_intro, null);
        menuHolder = (LinearLayout) viewFragment.findViewById(R.id.intro_menu);

        login = new Login(viewFragment.getContext(), this);
        register = new Register(viewFragment.getContext(), this);
        facebook = new FacebookConnect(viewFragment.getContext(), this);

        itens = new IntroMenuItem[]{login, facebook, register};

        for(int i = 0; i < itens.length; i++) {
            menuHolder.addView((View) itens[i]);
        }

        SwitchApplication.GATracker.sendView("screen_enter_app");

        return viewFragment;
    }

    public void show(IntroMenuItem introMenuItem) {
        for(int i = 0; i < itens.length; i++) {
            // Views compare by identity here, so only the passed row opens; an item not in the
            // array leaves all three closed.
            if(itens[i].equals(introMenuItem))
                itens[i].open();
            else
                itens[i].close();
        }
        currentItem = introMenuItem;
    }

    /**
     * A reset leaves currentItem unchanged.
     */
    public void reset() {
        for(int i = 0; i < itens.length; i++) {
            itens[i].reset();
        }
    }

    public void setImageResult(String file) {
        register.setImageResult(file);
    }

    public void login() {
        mainActivity.showHome();
    }

    /**
     * Only valid once show() has made the Facebook row current, as its click handler does; any
     * other current row makes the cast fail.
     */
    public void facebookConnect(int requestCode, int resultCode, Intent data) {
        ((FacebookConnect) currentItem).facebookConnectResult(requestCode, resultCode, data);
    }
}
