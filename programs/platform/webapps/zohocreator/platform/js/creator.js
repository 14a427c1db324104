/* The app builder's script that a customized application's pages load (app.js): none is needed by the pages made here. */
