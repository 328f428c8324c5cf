package com.melderix
